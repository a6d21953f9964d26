/*
 * Console steps for auctions. Each method prompts on the shared MainUI.READER, passes the raw
 * input strings to AuctionManager, prints AuctionManager.getMessage() and returns the manager's
 * result, so the menus in MainUI can decide where to go next. Selection state lives in the
 * persistence object: selectAuction stores the chosen auction there, and placeBid reads it back
 * together with the logged-in user, so an auction has to be selected before a bid is placed. An
 * IOException from the reader is printed and turned into a null return.
 */
package it.pelsarex.inf.ui;

import it.pelsarex.inf.be.Auction;
import it.pelsarex.inf.be.Bid;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.be.Seller;
import it.pelsarex.inf.be.User;
import it.pelsarex.inf.bl.AuctionManager;
import it.pelsarex.inf.bl.ItemManager;
import it.pelsarex.inf.model.PersistenceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

/**
 * UI for auctions
 */
class AuctionUI {

	/**
	 * Search auctions
	 * @return List of Auction objects for which the description contains to a certain criterion
	 */
	static List<Auction> searchAuctions() {

		try {

			BufferedReader reader = MainUI.READER;

			System.out.println("SEARCH AUCTIONS");

			System.out.print("Description: ");
			String description = reader.readLine();

			System.out.println();

			// The description is passed on as typed. Printing is skipped when the manager returns
			// null, and the list, null or not, is returned for MainUI to test.
			List<Auction> auctions = AuctionManager.searchAuctions(description);
			if (auctions != null) {
				for (Auction a : auctions) {
					System.out.println (a);
				}
				System.out.println();
			}

			return auctions;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Select an auction
	 * @return Auction object corresponding to the selected auction ID
	 */
	static Auction selectAuction() {

		try {

			System.out.println("SELECT AUCTION");

			BufferedReader reader = MainUI.READER;
			System.out.print("Select an auction: ");

			String auctionID = reader.readLine();

			System.out.println();

			Auction a = AuctionManager.selectAuction(auctionID);
			// The result goes to persistence even when it is null, and this happens before the
			// message is printed. placeBid later reads the selected auction from there.
			PersistenceFactory.getPersistence().setSelectedAuction(a);

			System.out.println(AuctionManager.getMessage());
			System.out.println();

			return a;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Place a bid on a certain auction
	 */
	static Bid placeBid() {

		User user = PersistenceFactory.getPersistence().getLoggedInUser();
		Auction auction = PersistenceFactory.getPersistence().getSelectedAuction();

		try {

			int userID = user.getUserID();
			int auctionID = auction.getAuctionID();
			// The bid time is taken from the clock before the price prompt is shown, so the time
			// spent typing the bid is not part of the timestamp.
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

			System.out.println("PLACE BID");

			BufferedReader reader = MainUI.READER;

			System.out.print("Bid: ");
			String price = reader.readLine();
			System.out.println();

			// The price goes over as the raw string typed at the prompt, and the manager's message
			// reports the outcome.
			Bid b = AuctionManager.placeBid(userID, auctionID, timestamp, price);
			System.out.println (AuctionManager.getMessage());
			System.out.println ();

			return b;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Track bidded items
	 * @return List of Item objects for which the logged in user placed a bid in an auction
	 */
	static List<Item> trackBiddedItems() {

		User user = PersistenceFactory.getPersistence().getLoggedInUser();
		int userID = user.getUserID();

		System.out.println("TRACK BIDDED ITEMS");
		System.out.println();

		List<Item> items = AuctionManager.trackBiddedItems(userID);

		for (Item i : items) {
			System.out.println(i);
		}

		System.out.println(AuctionManager.getMessage());
		System.out.println();

		return items;
	}

	/**
	 * Open auction
	 */
	static Auction openAuction() {

		User user = PersistenceFactory.getPersistence().getLoggedInUser();
		Item item = PersistenceFactory.getPersistence().getSelectedItem();

		// Two guards come first: the user must be a Seller, and the selected item must not already
		// be in an auction. Failing either one prints a notice and falls through to return null.
		if (!(user instanceof Seller)) {
			System.out.println("You need to be logged in as a seller to perform this action");
		} else {
			if (!ItemManager.isItemInAuction(item.getItemID())) {
				try {

					int itemID = item.getItemID();

					System.out.println("OPEN AUCTION");

					BufferedReader reader = MainUI.READER;

					System.out.print("Start date: ");
					String startDate = reader.readLine();

					System.out.print("End date: ");
					String endDate = reader.readLine();

					System.out.print("Start price: ");
					String startPrice = reader.readLine();
					System.out.println();

					Auction a = AuctionManager.openAuction(itemID, startDate, endDate, startPrice);
					System.out.println(AuctionManager.getMessage());
					System.out.println();

					return a;

				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			} else {
				System.out.println("This action cannot be performed, since the item is currently offered in an auction");
			}
		}

		return null;
	}
}
