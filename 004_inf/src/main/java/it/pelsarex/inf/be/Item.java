/*
 * Holds an item offered by a seller: its category, its description and the minimum step by which a
 * new bid must top the highest one, which placeBid in AuctionManager checks. Item IDs come from a
 * class-wide counter: the four-argument constructor takes the next free ID, and the five-argument
 * one keeps a given ID and pushes the counter up to it. Equality and hashing use all five fields,
 * which lets a HashSet drop repeated items.
 */
package it.pelsarex.inf.be;

import java.util.Objects;

public class Item {
    /**
     * Largest item ID handed out or seen so far; the next Item built without an ID gets maxID + 1.
     */
    private static int maxID;
    private int itemID;
    private int categoryID;
    private int sellerID;
    private String description;
    private int bidIncrement;

    public Item(int sellerID, int categoryID, String description, int bidIncrement) {
        this.sellerID = sellerID;
        this.categoryID = categoryID;
        this.description = description;
        this.bidIncrement = bidIncrement;
        itemID = maxID + 1;
        maxID++;
    }

    /**
     * Runs the four-argument constructor first, so maxID grows by one even when the given ID is
     * lower. Example: with maxID 2, Item(7, ...) ends with itemID 7 and maxID 7; with maxID 9,
     * Item(4, ...) ends with itemID 4 and maxID 10.
     */
    public Item(int itemID, int sellerID, int categoryID, String description, int bidIncrement) {
        this(sellerID, categoryID, description, bidIncrement);
        this.itemID = itemID;
        if (itemID > maxID) {
            maxID = itemID;
        }
    }

    public static int getMaxID() {
        return maxID;
    }

    public int getItemID() {
        return itemID;
    }

    @SuppressWarnings("unused")
    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public int getSellerID() {
        return sellerID;
    }

    @SuppressWarnings("unused")
    public void setSellerID(int sellerID) {
        this.sellerID = sellerID;
    }

    public int getCategoryID() {
        return categoryID;
    }

    @SuppressWarnings("unused")
    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public String getDescription() {
        return description;
    }

    @SuppressWarnings("unused")
    public void setDescription(String description) {
        this.description = description;
    }

    public int getBidIncrement() {
        return bidIncrement;
    }

    @SuppressWarnings("unused")
    public void setBidIncrement(int bidIncrement) {
        this.bidIncrement = bidIncrement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Item item = (Item) o;
        // The description is compared with equals, so two items whose descriptions differ only in
        // letter case are not equal.
        return itemID == item.itemID
                && categoryID == item.categoryID
                && sellerID == item.sellerID
                && bidIncrement == item.bidIncrement
                && description.equals(item.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemID, categoryID, sellerID, description, bidIncrement);
    }

    @Override
    public String toString() {
        return "Item{" +
                "itemID=" + itemID +
                ", sellerID=" + sellerID +
                ", categoryID=" + categoryID +
                ", description='" + description + '\'' +
                ", bidIncrement=" + bidIncrement +
                '}';
    }
}
