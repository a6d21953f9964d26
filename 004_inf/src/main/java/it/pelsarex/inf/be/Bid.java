/*
 * Holds one bid: who placed it, on which auction, when, and at what price, plus a class-wide
 * counter that hands out bid IDs. New bids made with the four-argument constructor take the next
 * ID after the counter. Bids read back with a known ID use the five-argument constructor, which
 * lifts the counter so later new bids get higher IDs. Equality and hashing use all five fields.
 */
package it.pelsarex.inf.be;

import java.sql.Timestamp;
import java.util.Objects;

public class Bid {
    /**
     * Highest bid ID handed out or seen so far, shared by every Bid; it starts at 0, so the first
     * new bid gets ID 1.
     */
    private static int maxID;
    private int bidID;
    private int userID;
    private int auctionID;
    private Timestamp bidTime;
    private int price;

    public Bid(int userID, int auctionID, Timestamp bidTime, int price) {
        this.userID = userID;
        this.auctionID = auctionID;
        this.bidTime = bidTime;
        this.price = price;
        this.bidID = maxID + 1;
        maxID++;
    }

    /**
     * Delegates first, which advances maxID by one, then overwrites the ID and raises maxID to it
     * if larger. Example: with maxID 0, Bid(5, ...) sets bidID 1 and maxID 1, then bidID 5 and
     * maxID 5, so the next new Bid gets 6; with maxID 10, Bid(3, ...) keeps ID 3 and leaves maxID
     * at 11.
     */
    public Bid(int bidID, int userID, int auctionID, Timestamp bidTime, int price) {
        this(userID, auctionID, bidTime, price);
        this.bidID = bidID;
        if (bidID > maxID) {
            maxID = bidID;
        }
    }

    @SuppressWarnings("unused")
    public static int getMaxID() {
        return maxID;
    }

    @SuppressWarnings("unused")
    public static void setMaxID(int maxID) {
        Bid.maxID = maxID;
    }

    @SuppressWarnings("unused")
    public int getBidID() {
        return bidID;
    }

    @SuppressWarnings("unused")
    public void setBidID(int bidID) {
        this.bidID = bidID;
    }

    public int getUserID() {
        return userID;
    }

    @SuppressWarnings("unused")
    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getAuctionID() {
        return auctionID;
    }

    @SuppressWarnings("unused")
    public void setAuctionID(int auctionID) {
        this.auctionID = auctionID;
    }

    public Timestamp getBidTime() {
        return bidTime;
    }

    @SuppressWarnings("unused")
    public void setBidTime(Timestamp bidTime) {
        this.bidTime = bidTime;
    }

    public int getPrice() {
        return price;
    }

    @SuppressWarnings("unused")
    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Bid bid = (Bid) o;
        return bidID == bid.bidID
                && userID == bid.userID
                && auctionID == bid.auctionID
                && price == bid.price
                && bidTime.equals(bid.bidTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bidID, userID, auctionID, bidTime, price);
    }

    @Override
    public String toString() {
        return "Bid{" +
                "bidID=" + bidID +
                ", userID=" + userID +
                ", auctionID=" + auctionID +
                ", bidTime=" + bidTime +
                ", price=" + price +
                '}';
    }
}
