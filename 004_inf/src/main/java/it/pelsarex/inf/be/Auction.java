/*
 * Holds one auction's item, dates and start price together with its ID. The first constructor
 * takes the next number from a class-wide counter. The second, for records read back with a known
 * ID, runs the first, then sets the given ID and raises the counter to it when larger, so IDs
 * handed out later come after it. Equality and hashing cover all five fields.
 */
package it.pelsarex.inf.be;

import java.sql.Timestamp;
import java.util.Objects;

/**
 * Auction record. IDs come from a class-wide counter in the same way as Bid.
 */
public class Auction {
    private static int maxID;
    private int auctionID;
    private int itemID;
    private Timestamp startDate;
    private Timestamp endDate;
    private int startPrice;

    public Auction(int itemID, Timestamp startDate, Timestamp endDate, int startPrice) {
        this.itemID = itemID;
        this.startDate = startDate;
        this.endDate = endDate;
        this.startPrice = startPrice;
        auctionID = maxID + 1;
        maxID++;
    }

    public Auction(int auctionID, int itemID, Timestamp startDate, Timestamp endDate, int startPrice) {
        // The delegated call moves the counter on by one before the given ID replaces the fresh
        // one: with the counter at 5, an auction loaded with ID 3 leaves it at 6, and one loaded
        // with ID 9 raises it to 9.
        this(itemID, startDate, endDate, startPrice);
        this.auctionID = auctionID;
        if (auctionID > maxID) {
            maxID = auctionID;
        }
    }

    public static int getMaxID() {
        return maxID;
    }

    public int getAuctionID() {
        return auctionID;
    }

    public void setAuctionID(int auctionID) {
        this.auctionID = auctionID;
    }

    public int getItemID() {
        return itemID;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public int getStartPrice() {
        return startPrice;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Auction auction = (Auction) o;
        return auctionID == auction.auctionID
                && itemID == auction.itemID
                && startPrice == auction.startPrice
                && startDate.equals(auction.startDate)
                && endDate.equals(auction.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(auctionID, itemID, startDate, endDate, startPrice);
    }

    @Override
    public String toString() {
        return "Auction{" +
                "auctionID=" + auctionID +
                ", itemID=" + itemID +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", startPrice=" + startPrice +
                '}';
    }
}
