/*
 * Runs the console menus. Each menu method shows text from MenuBuilder, reads a choice through
 * getNumberInRange and calls the matching UserUI, ItemUI or AuctionUI step. It then moves on by
 * calling the next menu method directly, so navigation is a chain of recursive calls that ends
 * only when registerLogin gets 0. Choosing 0 in any other menu leads back to userActions or
 * registerLogin, and a null result from a step keeps the user in the same menu.
 */
package it.pelsarex.inf.ui;

import it.pelsarex.inf.be.Auction;
import it.pelsarex.inf.be.Bid;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.be.User;
import it.pelsarex.inf.util.Regex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class MainUI {

	/**
	 * The one reader of standard input for every prompt. A reader reads ahead, so a reader per
	 * prompt would lose the lines it had buffered when dropped.
	 */
	static final BufferedReader READER = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Repeats the prompt until a line matches Regex.INTEGER_ABS and lies within min and max
	 * inclusive. For example, with 0 to 4, input 7 prints the range hint and asks again, while
	 * input 3 is returned.
	 */
	private static int getNumberInRange(String menu, int min, int max) {

		int i = 0;
		boolean correct;

		try {

			do {
				System.out.print(menu);
				BufferedReader reader = READER;
				String line = reader.readLine();

				// The end of input is taken as 0, so every menu goes back and the program ends.
				if (line == null) {
					return 0;
				}

				if (!Regex.INTEGER_ABS.matcher(line).matches()) {
					System.out.println("Please enter a value between " + min + " and " + max);
					System.out.println();
					correct = false;
				} else {
					i = Integer.parseInt(line);

					if (i >= min && i <= max) {
						correct = true;
					} else {
						System.out.println("Please enter a value between " + min + " and " + max);
						System.out.println();
						correct = false;
					}
				}
			} while (!correct);

			System.out.println();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return i;
	}

	public static void registerLogin() {

		// 1 registers and then shows this menu again. 2 logs in and enters userActions only when
		// UserUI.login returns a user. 0 simply returns, which ends the chain.
		int i = getNumberInRange(MenuBuilder.getLoginRegisterMenu(), 0, 2);

		if (i == 1) {
			UserUI.register();
			registerLogin();

		} else if (i == 2) {
			User user = UserUI.login();
			if (user == null) {
				registerLogin();
			} else {
				userActions();
			}
		}
	}

	private static void userActions() {

		int i = getNumberInRange(MenuBuilder.getUserActionsMenu(), 0, 4);

		if (i == 0) {
			registerLogin();

		} else if (i == 1) {
			ItemUI.createItem();
			userActions();

		} else if (i == 2) {
			List<Item> items = ItemUI.showItems();
			// A null or empty list skips item selection, since there would be nothing to pick.
			if (items == null || items.size() == 0) {
				userActions();
			} else {
				selectItem();
			}

		} else if (i == 3) {
			List<Auction> auctions = AuctionUI.searchAuctions();
			if (auctions == null || auctions.size() == 0) {
				userActions();
			} else {
				selectAuction();
			}

		} else if (i == 4) {
			AuctionUI.trackBiddedItems();
			userActions();

		}
	}

	private static void selectItem() {

		int i = getNumberInRange(MenuBuilder.getSelectItemMenu(), 0,1);

		if (i == 0) {
			userActions();

		} else if (i == 1) {
			// ItemUI.selectItem also stores the item as the selected one, which the itemActions
			// steps read back.
			Item item = ItemUI.selectItem();
			if (item == null) {
				selectItem();
			} else {
				itemActions();
			}
		}
	}

	private static void itemActions() {

		int i = getNumberInRange(MenuBuilder.getItemActionsMenu(),0, 6);

		if (i == 0) {
			userActions();

		} else if (i == 1) {
			Item item = ItemUI.modifyItem();
			// A modified or deleted item goes back to userActions, while null keeps the user in
			// the item menu to try again.
			if (item == null) {
				itemActions();
			} else {
				userActions();
			}

		} else if (i == 2) {
			Item item = ItemUI.deleteItem();
			if (item == null) {
				itemActions();
			} else {
				userActions();
			}

		} else if (i == 3) {
			ItemUI.showImages();
			itemActions();

		} else if (i == 4) {
			ItemUI.addImageToItem();
			itemActions();

		} else if (i == 5) {
			ItemUI.removeImageFromItem();
			itemActions();

		} else if (i == 6) {
			AuctionUI.openAuction();
			itemActions();
		}
	}

	private static void selectAuction() {

		int i = getNumberInRange(MenuBuilder.getSelectAuctionMenu(),0, 1);

		if (i == 0) {
			userActions();

		} else if (i == 1) {
			Auction auction = AuctionUI.selectAuction();
			if (auction == null) {
				selectAuction();
			} else {
				auctionActions();
			}
		}
	}

	private static void auctionActions() {

		int i = getNumberInRange(MenuBuilder.getAuctionActionsMenu(), 0, 1);

		if (i == 0) {
			userActions();

		} else if (i == 1) {
			// A successful bid leaves the auction menu, and null shows it again for another
			// attempt.
			Bid bid = AuctionUI.placeBid();
			if (bid == null) {
				auctionActions();
			} else {
				userActions();
			}
		}
	}
}
