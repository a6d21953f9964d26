/*
 * Links an image path to an item and gives the image an ID from a counter shared by all images. A
 * new image takes the counter plus one; an image read back with a known ID keeps it and lifts the
 * counter to it when larger. Equality and hashing use the ID, the item and the path.
 */
package it.pelsarex.inf.be;

import java.util.Objects;

/**
 * Image of an item. IDs come from a class-wide counter in the same way as Bid.
 */
public class ItemImage {
    private static int maxID;
    private int imageID;
    private int itemID;
    private String path;

    public ItemImage(int itemID, String path) {
        this.itemID = itemID;
        this.path = path;
        imageID = maxID + 1;
        maxID++;
    }

    public ItemImage(int imageID, int itemID, String path) {
        // As with auctions, the counter first moves on by one: at 4, loading image 2 leaves it at
        // 5, and loading image 8 lifts it to 8.
        this(itemID, path);
        this.imageID = imageID;
        if (imageID > maxID) {
            maxID = imageID;
        }
    }

    public static int getMaxID() {
        return maxID;
    }

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public int getItemID() {
        return itemID;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ItemImage itemImage = (ItemImage) o;
        return imageID == itemImage.imageID
                && itemID == itemImage.itemID
                && path.equals(itemImage.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageID, itemID, path);
    }

    @Override
    public String toString() {
        return "ItemImage{" +
                "imageID=" + imageID +
                ", itemID=" + itemID +
                ", path='" + path + '\'' +
                '}';
    }
}
