/*
 * Keeps the item catalogue of the shared model: it validates text input for creating and editing
 * items, attaches and detaches item images, and answers lookups by item, seller, category and
 * auction. Every lookup walks a list returned by ModelFactory.getModel() from the start and stops
 * at the first match, so with duplicate IDs the earliest entry wins. The create, modify, delete,
 * image and select operations report their outcome twice: they return the affected object or null,
 * and they overwrite the static message that callers read afterwards through getMessage. The load
 * methods rebuild the category, item and image lists from semicolon-separated classpath resources,
 * and lookups see only what those loads or the create methods have put into the model.
 */
package it.pelsarex.inf.bl;

import it.pelsarex.inf.be.Auction;
import it.pelsarex.inf.be.Category;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.be.ItemImage;
import it.pelsarex.inf.model.Model;
import it.pelsarex.inf.model.ModelFactory;
import it.pelsarex.inf.util.Regex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemManager {
    /**
     * Shared by every caller of this class; each create, modify, delete, image or select call
     * overwrites it, so it only describes the most recent of those calls.
     */
    private static String message = "";

    public static String getMessage() {
        return message;
    }

    /**
     * Returns the first category whose ID equals categoryID, or null when no category matches; the
     * do-while checks hasNext before each next, so an empty list returns null without reading
     * anything.
     */
    private static Category searchCategoryByID(int categoryID) {
        Model model = ModelFactory.getModel();
        List<Category> categories = model.getCategories();
        Iterator<Category> iterator = categories.iterator();

        Category category;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            category = iterator.next();
        } while(category.getCategoryID() != categoryID);

        return category;
    }

    /**
     * Same first-match scan over the model's items, returning null when none matches; it is
     * package-private, so other classes in this package can call it as well.
     */
    static Item searchItemByID(int itemID) {
        Model model = ModelFactory.getModel();
        List<Item> items = model.getItems();
        Iterator<Item> iterator = items.iterator();

        Item item;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            item = iterator.next();
        } while(item.getItemID() != itemID);

        return item;
    }

    /**
     * True as soon as any auction refers to itemID; false only after the whole auction list, or an
     * empty one, has been scanned.
     */
    public static boolean isItemInAuction(int itemID){
        Model model = ModelFactory.getModel();
        List<Auction> auctions = model.getAuctions();
        Iterator<Auction> iterator = auctions.iterator();

        Auction auction;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            auction = iterator.next();
        } while(auction.getItemID() != itemID);

        return true;
    }

    /**
     * Collects every image whose item ID matches, in list order, into a new list that is empty
     * rather than null when nothing matches.
     */
    private static List<ItemImage> getImagesForItem(int itemID) {
        Model model = ModelFactory.getModel();
        List<ItemImage> itemImages = new ArrayList<>();
        Iterator<ItemImage> iterator = model.getItemImages().iterator();

        while(iterator.hasNext()) {
            ItemImage itemImage = iterator.next();
            if (itemImage.getItemID() == itemID) {
                itemImages.add(itemImage);
            }
        }

        return itemImages;
    }

    /**
     * First image with this image ID, or null when none exists.
     */
    private static ItemImage searchImageByID(int imageID) {
        Model model = ModelFactory.getModel();
        List<ItemImage> itemImages = model.getItemImages();
        Iterator<ItemImage> iterator = itemImages.iterator();

        ItemImage itemImage;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            itemImage = iterator.next();
        } while(itemImage.getImageID() != imageID);

        return itemImage;
    }

    /**
     * Every item listed under sellerID, in list order, in a new list that may be empty.
     */
    private static List<Item> getItemsForSeller(int sellerID) {
        Model model = ModelFactory.getModel();
        List<Item> items = new ArrayList<>();
        Iterator<Item> iterator = model.getItems().iterator();

        while(iterator.hasNext()) {
            Item item = iterator.next();
            if (item.getSellerID() == sellerID) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each setting its own message:
     * nulls, empty strings, the character patterns, a positive bid increment, a positive category
     * ID, and last that the category exists in the model. The pattern checks come before any
     * Integer.parseInt call, so parsing only sees strings that INTEGER accepted. Example:
     * categoryID "7" with valid other fields but no category 7 loaded passes every textual check
     * and is refused only by the lookup, with the same message as a non-positive ID.
     */
    public static Item createItem(int sellerID, String categoryID, String description, String bidIncrement) {
        if (categoryID == null || description == null || bidIncrement == null) {
            message = "Values cannot be NULL";
            return null;
        } else if (categoryID.isEmpty() || description.isEmpty() || bidIncrement.isEmpty()) {
            message = "Please enter all values";
            return null;
        } else if (!Regex.ALPHANUMERIC_WITH_SPACES.matcher(description).matches() || !Regex.INTEGER.matcher(bidIncrement).matches() || !Regex.INTEGER.matcher(categoryID).matches()) {
            message = "Do not insert any special character";
            return null;
        } else if (!Regex.INTEGER.matcher(bidIncrement).matches() || Integer.parseInt(bidIncrement) <= 0) {
            message = "Please insert a valid bid increment";
            return null;
        } else if (!Regex.INTEGER.matcher(categoryID).matches() || Integer.parseInt(categoryID) <= 0) {
            message = "Please insert a valid category ID";
            return null;
        } else if (searchCategoryByID(Integer.parseInt(categoryID)) == null) {
            message = "Please insert a valid category ID";
            return null;
        } else {
            int iCategoryID = Integer.parseInt(categoryID);
            int iBidIncrement = Integer.parseInt(bidIncrement);
            // The constructor gets no item ID; once appended to the model's list, the new item is
            // visible to searchItemByID and getItemsForSeller.
            Item newItem = new Item(sellerID, iCategoryID, description, iBidIncrement);
            ModelFactory.getModel().getItems().add(newItem);
            message = "Your item was added into the system";
            return newItem;
        }
    }

    /**
     * Runs the same validation chain as createItem before touching anything, so a rejected call
     * leaves the stored item unchanged.
     */
    public static Item modifyItem(int itemID, String categoryID, String description, String bidIncrement) {
        if (categoryID == null || description == null || bidIncrement == null) {
            message = "Values cannot be NULL";
            return null;
        } else if (categoryID.isEmpty() || description.isEmpty() || bidIncrement.isEmpty()) {
            message = "Please enter all values";
            return null;
        } else if (!Regex.ALPHANUMERIC_WITH_SPACES.matcher(description).matches() || !Regex.INTEGER.matcher(bidIncrement).matches() || !Regex.INTEGER.matcher(categoryID).matches()) {
            message = "Do not insert any special character";
            return null;
        } else if (!Regex.INTEGER.matcher(bidIncrement).matches() || Integer.parseInt(bidIncrement) <= 0) {
            message = "Please insert a valid bid increment";
            return null;
        } else if (!Regex.INTEGER.matcher(categoryID).matches() || Integer.parseInt(categoryID) <= 0) {
            message = "Please insert a valid category ID";
            return null;
        } else if (searchCategoryByID(Integer.parseInt(categoryID)) == null) {
            message = "Please insert a valid category ID";
            return null;
        } else {
            int iCategoryID = Integer.parseInt(categoryID);
            int iBidIncrement = Integer.parseInt(bidIncrement);
            // itemID must name an existing item: the lookup result is used below without a null
            // branch.
            Item editedItem = searchItemByID(itemID);
            assert editedItem != null;

            editedItem.setCategoryID(iCategoryID);
            editedItem.setDescription(description);
            editedItem.setBidIncrement(iBidIncrement);
            // The setters above already changed the object in place; removing and re-adding it
            // places it at the end of the model's item list.
            ModelFactory.getModel().getItems().remove(editedItem);
            ModelFactory.getModel().getItems().add(editedItem);
            message = "Your item was modified";
            return editedItem;
        }
    }

    /**
     * Removes the first item with this ID and returns it, so the caller still has its data, or
     * returns null with "No item found".
     */
    public static Item deleteItem(int itemID) {
        Item deletedItem = searchItemByID(itemID);
        if(deletedItem == null) {
            message = "No item found";
            return null;
        } else {
            ModelFactory.getModel().getItems().remove(deletedItem);
            message = "Your item was deleted";
            return deletedItem;
        }
    }

    /**
     * Only the path is validated; the image is linked to itemID as given, gets no image ID from
     * this call and is appended to the model's image list.
     */
    public static ItemImage addImageToItem(int itemID, String path) {
        if (path == null) {
            message = "Path cannot be NULL";
            return null;
        } else if (path.isEmpty()) {
            message = "Please enter all values";
            return null;
        } else if (!Regex.PATH.matcher(path).matches()) {
            message = "Please enter a valid path";
            return null;
        } else {
            ItemImage newImage = new ItemImage(itemID, path);
            ModelFactory.getModel().getItemImages().add(newImage);
            message = "Image was added";
            return newImage;
        }
    }

    /**
     * The image ID text must match INTEGER_ABS before it is parsed. An unknown image and an image
     * that belongs to another item both give the same message, so an image can only be removed
     * through the item it belongs to.
     */
    public static ItemImage removeImageFromItem(int itemID, String imageID) {
        if (imageID == null) {
            message = "ImageID cannot be NULL";
            return null;
        } else if (imageID.isEmpty()) {
            message = "Please enter all values";
            return null;
        } else if (!Regex.INTEGER_ABS.matcher(imageID).matches()) {
            message = "Please enter a valid image ID";
            return null;
        } else {
            int iImageID = Integer.parseInt(imageID);
            ItemImage deleteImage = searchImageByID(iImageID);
            if (deleteImage == null) {
                message = "Please enter a valid image ID";
                return null;
            } else if (deleteImage.getItemID() != itemID) {
                message = "Please enter a valid image ID";
                return null;
            } else {
                ModelFactory.getModel().getItemImages().remove(deleteImage);
                message = "Image was removed";
                return deleteImage;
            }
        }
    }

    /**
     * The returned list is built fresh on each call, so adding to or removing from it does not
     * change the model's image list.
     */
    public static List<ItemImage> showImagesForItem(int itemID) {
        return getImagesForItem(itemID);
    }

    /**
     * Also a fresh list per call; changing its membership leaves the model's item list untouched.
     */
    public static List<Item> showItemsForSeller(int sellerID) {
        return getItemsForSeller(sellerID);
    }

    /**
     * Accepts an item only when it exists and belongs to sellerID; for example, sellerID 3 asking
     * for an item owned by seller 5 gets the same "valid item ID" message as an item that does not
     * exist.
     */
    public static Item selectItem(int sellerID, String itemID) {
        if (itemID == null) {
            message = "ItemID cannot be NULL";
            return null;
        } else if (itemID.isEmpty()) {
            message = "Please enter a valid item ID";
            return null;
        } else if (!Regex.INTEGER_ABS.matcher(itemID).matches()) {
            message = "Please enter a valid item ID";
            return null;
        } else {
            int iItemID = Integer.parseInt(itemID);
            Item item = searchItemByID(iItemID);
            if (item == null) {
                message = "Please enter a valid item ID";
                return null;
            } else if (item.getSellerID() != sellerID) {
                message = "Please enter a valid item ID";
                return null;
            } else {
                message = "Item was selected";
                return item;
            }
        }
    }

    /**
     * Clearing first makes a reload replace the category list rather than append to it; the
     * leading slash makes the resource lookup start at the classpath root.
     */
    public static void loadCategoriesFromFile() throws IOException {
        List<Category> categories = ModelFactory.getModel().getCategories();
        categories.clear();
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(UserManager.class.getResourceAsStream("/categories.csv")))) {
            while ((line = br.readLine()) != null) {
                // use semicolon as separator
                String[] result = line.split(";");

                // Each line needs an ID and a description; a non-numeric ID throws
                // NumberFormatException and a line without a semicolon throws
                // ArrayIndexOutOfBoundsException, which ends the load with the lines read so far
                // already in the list.
                int categoryID = Integer.parseInt(result[0]);
                String desc = result[1];
                Category category = new Category(categoryID, desc);
                categories.add(category);
            }
        }
    }

    /**
     * Replaces the model's items with the rows of /items.csv; the file's values go straight into
     * the constructor without the checks createItem applies.
     */
    public static void loadItemsFromFile() throws IOException {
        List<Item> items = ModelFactory.getModel().getItems();
        items.clear();
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(UserManager.class.getResourceAsStream("/items.csv")))) {
            while ((line = br.readLine()) != null) {
                // use semicolon as separator
                String[] result = line.split(";");

                // Fields per line: item ID, seller ID, category ID, description, bid increment;
                // unlike createItem, the item ID comes from the file.
                int itemID = Integer.parseInt(result[0]);
                int sellerID = Integer.parseInt(result[1]);
                int categoryID = Integer.parseInt(result[2]);
                String desc = result[3];
                int bidIncrement = Integer.parseInt(result[4]);
                Item item = new Item(itemID,sellerID,categoryID, desc,bidIncrement);
                items.add(item);
            }
        }
    }

    public static void loadItemImagesFromFile() throws IOException {
        List<ItemImage> itemImages = ModelFactory.getModel().getItemImages();
        itemImages.clear();
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(UserManager.class.getResourceAsStream("/itemImages.csv")))) {
            while ((line = br.readLine()) != null) {
                // use semicolon as separator
                String[] result = line.split(";");

                // Fields per line: image ID, item ID, path; the path is kept without the PATH
                // check that addImageToItem applies.
                int imageID = Integer.parseInt(result[0]);
                int itemID = Integer.parseInt(result[1]);
                String path = result[2];
                ItemImage itemImage = new ItemImage(imageID,itemID,path);
                itemImages.add(itemImage);
            }
        }
    }
}
