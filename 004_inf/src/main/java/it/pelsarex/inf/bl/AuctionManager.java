/*
 * Business logic for auctions and bids on top of the shared in-memory model. It validates
 * user-entered strings, finds auctions, items and bids by linear scans of the model's lists, adds
 * new auctions and bids to those lists, and reloads both lists from CSV resources. The validating
 * operations report their outcome through the single static message field, so a caller should read
 * getMessage right after the call it cares about, before another call overwrites it. Rejected
 * input makes them return null.
 */
package it.pelsarex.inf.bl;

import it.pelsarex.inf.be.Auction;
import it.pelsarex.inf.be.Bid;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.model.Model;
import it.pelsarex.inf.model.ModelFactory;
import it.pelsarex.inf.util.Regex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuctionManager {
    /**
     * Text of the last outcome, shared by all callers; it starts empty and is set to empty again
     * after a successful search or bidded-items query.
     */
    private static String message = "";

    public static String getMessage() {
        return message;
    }

    /* Private */

    private static Auction searchAuctionByID(int auctionID) {
        // Returns the first auction whose ID matches, or null if none does.
        Model model = ModelFactory.getModel();

        List<Auction> auctions = model.getAuctions();
        for (Auction a : auctions) {
            if (a.getAuctionID() == auctionID) {
                return a;
            }
        }

        return null;
    }

    private static boolean isTimestampInRange(Timestamp target, Timestamp lowerBound, Timestamp upperBound) {
        if (target == null || lowerBound == null || upperBound == null) {
            return false;
        }

        // Half-open range: the lower bound counts as inside, the upper does not. Example: with
        // start 10:00 and end 12:00, 10:00 and 11:59 are in range, 12:00 is not.
        return (target.equals(lowerBound) || target.after(lowerBound))
                && target.before(upperBound);
    }

    private static List<Auction> searchAuctions(String[] keywords) {
        // A null array, or any null keyword in it, is replaced by one empty keyword, which
        // contains() finds in every description, so every auction open now matches.
        if (keywords == null) {
            keywords = new String[]{""};
        }
        for (String k : keywords) {
            if (k == null) {
                keywords = new String[]{""};
                break;
            }
        }

        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        Model model = ModelFactory.getModel();

        List<Auction> auctions = model.getAuctions();
        List<Item> items = model.getItems();

        List<Auction> matchingAuctions = new ArrayList<>();

        // For each auction, find its item; the first keyword found in the item's description,
        // ignoring case, adds the auction if it is open now. Once the item is found the auction is
        // settled either way, and an auction whose item is not in the model is never added.
        auctionLoop:
        for (Auction a : auctions) {
            for (Item i : items) {
                if (a.getItemID() == i.getItemID()) {
                    for (String k : keywords) {
                        k = k.trim();

                        if (i.getDescription().toLowerCase().contains(k.toLowerCase())) {
                            if (isTimestampInRange(now, a.getStartDate(), a.getEndDate())) {
                                matchingAuctions.add(a);
                                continue auctionLoop;
                            }
                        }
                    }
                    continue auctionLoop;
                }
            }
        }

        return matchingAuctions;
    }

    private static List<Bid> searchBidsForAuction(int auctionID) {
        List<Bid> bids = new ArrayList<>();

        Model model = ModelFactory.getModel();
        for (Bid b : model.getBids()) {
            if (b.getAuctionID() == auctionID) {
                bids.add(b);
            }
        }

        return bids;
    }

    /**
     * Strict > keeps the earliest of tied top prices. Example: prices 50, 80, 80 return the bid at
     * index 1. Null or empty input gives null.
     */
    public static Bid searchHighestBid(List<Bid> bids) {
        if (bids == null || bids.size() == 0) {
            return null;
        }

        Bid max = bids.get(0);
        for (int i = 1; i < bids.size(); i++) {
            if (bids.get(i).getPrice() > max.getPrice()) {
                max = bids.get(i);
            }
        }

        return max;
    }

    private static List<Item> searchBiddedItems(int userID) {
        // A set, so an item bid on several times appears once in the result; the returned list
        // does not keep the order of the bids.
        Set<Item> items = new HashSet<>();

        Model model = ModelFactory.getModel();
        List<Bid> bids = model.getBids();
        for (Bid b : bids) {
            if (b.getUserID() == userID) {
                Auction auction = searchAuctionByID(b.getAuctionID());
                // Bids whose auction is not in the model are skipped.
                if (auction != null) {
                    Item item = ItemManager.searchItemByID(auction.getItemID());
                    items.add(item);
                }
            }
        }

        return new ArrayList<>(items);
    }

    /* Public */

    public static Auction selectAuction(String auctionID) {
        if (auctionID == null) {
            message = "Values cannot be NULL";
            return null;
        }

        if (auctionID.isEmpty()) {
            message = "Please enter a valid auction ID";
            return null;
        }

        if (!Regex.INTEGER_ABS.matcher(auctionID).matches()) {
            message = "Please enter a valid auction ID";
            return null;
        }

        // INTEGER_ABS admits at most nine digits, so parseInt cannot overflow.
        int iAuctionID = Integer.parseInt(auctionID);
        Auction auction = searchAuctionByID(iAuctionID);
        if (auction == null) {
            message = "Please enter a valid auction ID";
            return null;
        }

        message = "Auction was selected";
        return auction;
    }

    public static List<Auction> searchAuctions(String description) {
        if (description == null) {
            message = "Description cannot be NULL";
            return null;
        }

        // Trimming first means blank input becomes an empty string, whose split gives one empty
        // keyword, so the isEmpty check is what rejects it. Example: "  red  bike " becomes
        // ["red", "bike"].
        description = description.trim();
        String[] keywords = description.split("\\s+");
        if (description.isEmpty() || keywords.length == 0) {
            message = "Please insert at least 1 keyword";
            return null;
        }

        if (keywords.length > 3) {
            message = "Please insert no more than 3 keywords";
            return null;
        }

        // Returns null rather than an empty list when nothing matches, so callers check for null
        // in every failure case.
        List<Auction> auctions = searchAuctions(keywords);
        if (auctions.size() == 0) {
            message = "No auctions found";
            return null;
        }

        message = "";
        return auctions;
    }

    public static Auction openAuction(int itemID, String startDate, String endDate,
                                      String startPrice) {
        if (startDate == null || endDate == null || startPrice == null) {
            message = "Values cannot be NULL";
            return null;
        }

        if (startDate.isEmpty() || endDate.isEmpty() || startPrice.isEmpty()) {
            message = "Please enter all values";
            return null;
        }

        // Timestamp.valueOf throws IllegalArgumentException on text it cannot parse, so the
        // pattern check runs first to turn bad input into a message instead.
        if (!Regex.TIMESTAMP.matcher(startDate).matches() || !Regex.TIMESTAMP.matcher(endDate).matches()) {
            message = "Please insert start/end date in the correct format";
            return null;
        }

        Timestamp tStartDate = Timestamp.valueOf(startDate);
        Timestamp tEndDate = Timestamp.valueOf(endDate);

        // Only an end strictly before the start is rejected; equal start and end dates pass.
        if (tEndDate.before(tStartDate)) {
            message = "Please insert valid dates";
            return null;
        }

        if (!Regex.INTEGER.matcher(startPrice).matches()) {
            message = "Please insert a valid starting price";
            return null;
        }

        int iStartPrice = Integer.parseInt(startPrice);
        if (iStartPrice <= 0) {
            message = "Please insert a valid starting price";
            return null;
        }

        // The auction reaches the model only after every check passes; a rejected call changes
        // nothing but message.
        Auction auction = new Auction(itemID, tStartDate, tEndDate, iStartPrice);
        message = "Auction was created";
        ModelFactory.getModel().getAuctions().add(auction);
        return auction;
    }

    public static Bid placeBid(int userID, int auctionID, Timestamp bidTime, String price) {
        if (bidTime == null || price == null) {
            message = "Values cannot be NULL";
            return null;
        }

        if (!Regex.INTEGER.matcher(price).matches()) {
            message = "Please insert valid bid";
            return null;
        }

        int iPrice = Integer.parseInt(price);
        if (iPrice <= 0) {
            message = "Please insert valid bid";
            return null;
        }

        Auction auction = searchAuctionByID(auctionID);

        assert auction != null;
        // A bid at exactly the start time is accepted. Only an earlier bid is rejected.
        if (bidTime.before(auction.getStartDate())) {
            message = "Auction has not started yet";
            return null;
        }

        // before is strict, so a bid at exactly the end time is accepted, just like one at the
        // start time.
        if (auction.getEndDate().before(bidTime)) {
            message = "Auction is already over";
            return null;
        }

        // The first bid only has to reach the start price; later bids must also beat the current
        // highest by the item's increment.
        if (iPrice < auction.getStartPrice()) {
            message = "Please insert a higher bid";
            return null;
        }

        List<Bid> bids = searchBidsForAuction(auctionID);
        Bid maxBid = searchHighestBid(bids);
        if (maxBid != null) {
            Item auctionItem = ItemManager.searchItemByID(auction.getItemID());
            assert auctionItem != null;
            // Example: highest bid 100 and increment 5 accept 105 or more and reject 104.
            if (iPrice < maxBid.getPrice() + auctionItem.getBidIncrement()) {
                message = "Please insert a higher bid";
                return null;
            }
        }

        // The four-argument constructor assigns the next bid ID from Bid's counter.
        Bid bid = new Bid(userID, auctionID, bidTime, iPrice);
        ModelFactory.getModel().getBids().add(bid);
        message = "Bid is placed";
        return bid;
    }

    public static List<Item> trackBiddedItems(int userID) {
        // Success leaves message empty, as in searchAuctions.
        message = "";
        return searchBiddedItems(userID);
    }


    public static void loadAuctionsFromFile() throws IOException {
        List<Auction> auctions = ModelFactory.getModel().getAuctions();
        // Clears the model's list first, so a reload replaces the auctions rather than appending
        // to them.
        auctions.clear();

        // Reads auctions.csv from the classpath root; try-with-resources closes the reader even
        // when parsing throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                UserManager.class.getResourceAsStream("/auctions.csv")))) {

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is auctionID;itemID;startDate;endDate;startPrice with dates in
                // Timestamp.valueOf form; a malformed line throws and stops the load, leaving the
                // lines before it already in the list.
                String[] tokens = line.split(";");
                int auctionID = Integer.parseInt(tokens[0]);
                int itemID = Integer.parseInt(tokens[1]);
                Timestamp startDate = Timestamp.valueOf(tokens[2]);
                Timestamp endDate = Timestamp.valueOf(tokens[3]);
                int startPrice = Integer.parseInt(tokens[4]);

                Auction auction = new Auction(auctionID, itemID, startDate, endDate, startPrice);
                auctions.add(auction);
            }
        }
    }

    public static void loadBidsFromFile() throws IOException {
        List<Bid> bids = ModelFactory.getModel().getBids();
        // Cleared first for the same reason as the auctions: a reload replaces the bids.
        bids.clear();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                UserManager.class.getResourceAsStream("/bids.csv")))) {

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is bidID;userID;auctionID;bidTime;price, with the time in
                // Timestamp.valueOf form.
                String[] tokens = line.split(";");
                int bidID = Integer.parseInt(tokens[0]);
                int userID = Integer.parseInt(tokens[1]);
                int auctionID = Integer.parseInt(tokens[2]);
                Timestamp bidTime = Timestamp.valueOf(tokens[3]);
                int price = Integer.parseInt(tokens[4]);

                // The ID-taking constructor keeps the file's bid ID and raises Bid's counter, so
                // bids placed after loading get IDs above every loaded one.
                Bid bid = new Bid(bidID, userID, auctionID, bidTime, price);
                bids.add(bid);
            }
        }
    }
}
