package it.pelsarex.inf.ui;

import it.pelsarex.inf.be.Category;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.be.ItemImage;
import it.pelsarex.inf.be.Seller;
import it.pelsarex.inf.be.User;
import it.pelsarex.inf.bl.ItemManager;
import it.pelsarex.inf.model.ModelFactory;
import it.pelsarex.inf.model.PersistenceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * UI for items, i.e. for listing, adding, editing or removing items
 */
class ItemUI {

	/**
	 * Helper function to list all categories defined in the database. Can help users remember the IDs of the various
	 * categories.
	 */
	private static void listCategories() {

		System.out.println("CATEGORIES");

		for (Category c : ModelFactory.getModel().getCategories()) {
			System.out.println("(ID " + c.getCategoryID () + ") " + c.getDescription());
		}
	}

	/**
	 * Show items
	 * @return List of Item objects for this seller
	 */
	static List<Item> showItems() {

		User user = PersistenceFactory.getPersistence().getLoggedInUser();

		// instanceof is also false for a null user, so a user who is not logged in gets the same
		// refusal.
		if (user instanceof Seller) {

			System.out.println("SHOW ITEMS");

			List<Item> items = ItemManager.showItemsForSeller(user.getUserID());

			for (Item i : items) {
				System.out.println(i);
			}

			System.out.println();

			return items;

		} else {
			System.out.println("You need to be logged in as a seller to perform this action");
		}

		return null;
	}

	/**
	 * Select an item
	 * @return Item object corresponding to the selected item ID
	 */
	static Item selectItem() {

		User user = PersistenceFactory.getPersistence().getLoggedInUser();

		if (user instanceof Seller) {

			try {

				System.out.println("SELECT ITEM");

				BufferedReader reader = MainUI.READER;
				System.out.print("Select an item: ");

				String itemID = reader.readLine();

				System.out.println();

				// The seller's ID goes along with the typed ID. The result, or null, comes back
				// with an explanation in getMessage.
				Item i = ItemManager.selectItem(user.getUserID(), itemID);
				// This is overwritten even with null, so a failed selection clears the item that
				// the other item actions work on.
				PersistenceFactory.getPersistence().setSelectedItem(i);

				System.out.println(ItemManager.getMessage());
				System.out.println();

				return i;

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			System.out.println("You need to be logged in as a seller to perform this action");
		}

		return null;
	}

	/**
	 * Define a new item for the current seller
	 * @return Item object of the newly defined item
	 */
	static Item createItem() {

		User user = PersistenceFactory.getPersistence().getLoggedInUser();
		if (user instanceof Seller) {
			try {

				int sellerID = user.getUserID();

				BufferedReader reader = MainUI.READER;

				System.out.println("CREATE ITEM");

				//print helper list: categories defined in the database
				listCategories();

				System.out.print("Category ID: ");
				String categoryID = reader.readLine();

				System.out.print("Description: ");
				String description = reader.readLine();

				System.out.print("Bid increment: ");
				String bidIncrement = reader.readLine();

				System.out.println();

				// All three values stay raw text. ItemManager parses and validates them and
				// reports the outcome via getMessage.
				Item item = ItemManager.createItem(sellerID, categoryID, description, bidIncrement);

				System.out.println(ItemManager.getMessage());
				System.out.println();

				return item;

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		} else {
			System.out.println("You need to be logged in as a seller to perform this action");
		}

		return null;
	}


	/**
	 * Modify an item for the current seller
	 * @return Item object of the modified item
	 */
	static Item modifyItem() {

		Item item = PersistenceFactory.getPersistence().getSelectedItem();

		// Only the selection is checked here, not the user's role.
		if (item == null) {
			System.out.println("You need to select an item to perform this action");
		} else {
			// Items in an auction are frozen: modify, delete and openAuction all refuse them.
			if (!ItemManager.isItemInAuction(item.getItemID())) {
				try {

					BufferedReader reader = MainUI.READER;

					System.out.println("MODIFY ITEM");

					//print helper list: categories defined in the database
					listCategories();

					System.out.print("Category ID [" + item.getCategoryID() + "]: ");
					String categoryID = reader.readLine();
					// Blank input keeps the current value, converted to text so that ItemManager
					// gets the same form as typed input. For category 3, pressing Enter yields
					// "3".
					if (categoryID.isEmpty()) {
						categoryID = String.valueOf(item.getCategoryID());
					}

					System.out.print("Description [" + item.getDescription() + "]: ");
					String description = reader.readLine();
					// Blank input keeps the old description, so a description cannot be cleared
					// through this prompt.
					if (description.isEmpty()) {
						description = item.getDescription();
					}

					System.out.print("Bid increment [" + item.getBidIncrement() + "]: ");
					String bidIncrement = reader.readLine();
					if (bidIncrement.isEmpty()) {
						bidIncrement = String.valueOf(item.getBidIncrement());
					}

					System.out.println();

					Item modifiedItem = ItemManager.modifyItem(item.getItemID(), categoryID, description, bidIncrement);

					System.out.println(ItemManager.getMessage());
					System.out.println();

					return modifiedItem;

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

	/**
	 * Delete an item for the current seller
	 * @return Item object of the deleted item
	 */
	static Item deleteItem() {

		Item item = PersistenceFactory.getPersistence().getSelectedItem();

		if (item == null) {
			System.out.println("You need to select an item to perform this action");
		} else {
			if (!ItemManager.isItemInAuction(item.getItemID())) {

				// This returns the deleted item, or null if ItemManager refused. MainUI returns to
				// the user menu only on a non-null result.
				Item deletedItem = ItemManager.deleteItem(item.getItemID());

				System.out.println(ItemManager.getMessage());
				System.out.println();

				return deletedItem;

			} else {
				System.out.println("This action cannot be performed, since the item is currently offered in an auction");
			}
		}

		return null;
	}

	/**
	 * Show all images for the current item
	 * @return List of ItemImage objects for that particular item
	 */
	static List<ItemImage> showImages() {

		Item item = PersistenceFactory.getPersistence().getSelectedItem();

		if (item != null) {

			System.out.println("SHOW ITEM IMAGES");

			List<ItemImage> images = ItemManager.showImagesForItem(item.getItemID());

			// There is no null check, so showImagesForItem must return a list, empty when the item
			// has no images.
			for (ItemImage ii : images) {
				System.out.println(ii);
			}

			System.out.println();

			return images;

		} else {
			System.out.println("You need to select an item to perform this action");
		}

		return null;
	}

	/**
	 * Add an image to the current item
	 * @return ItemImage object of the newly created image
	 */
	static ItemImage addImageToItem() {

		Item item = PersistenceFactory.getPersistence().getSelectedItem();

		if (item != null) {
			try {

				int itemID = item.getItemID();

				BufferedReader reader = MainUI.READER;

				System.out.println("ADD IMAGE TO ITEM");

				System.out.print("Path: ");
				// The path is passed on exactly as typed, without trimming.
				String path = reader.readLine();
				System.out.println();

				ItemImage itemImage = ItemManager.addImageToItem(itemID, path);

				System.out.println(ItemManager.getMessage());
				System.out.println();

				return itemImage;

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		} else {
			System.out.println("You need to select an item to perform this action");
		}

		return null;
	}

	/**
	 * Remove an image from the current item
	 * @return ItemImage object of the removed image
	 */
	static ItemImage removeImageFromItem() {

		Item item = PersistenceFactory.getPersistence().getSelectedItem();

		if (item != null) {
			try {

				int itemID = item.getItemID();

				BufferedReader reader = MainUI.READER;

				System.out.println("REMOVE IMAGE FROM ITEM");

				System.out.print("Image ID: ");
				String imageID = reader.readLine();
				System.out.println();

				// The image ID stays raw text. ItemManager parses it and reports a failure via
				// getMessage.
				ItemImage itemImage = ItemManager.removeImageFromItem(itemID, imageID);

				System.out.println(ItemManager.getMessage());
				System.out.println();

				return itemImage;

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		} else {
			System.out.println("You need to select an item to perform this action");
		}

		return null;
	}
}
