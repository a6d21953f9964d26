/*
 * Keeps the program's in-memory data as six lists: auctions, bids, categories, items, item images
 * and users. initialize empties them all, then calls the managers' file loaders in a fixed order,
 * categories first and bids last.
 */
package it.pelsarex.inf.model;

import it.pelsarex.inf.be.Auction;
import it.pelsarex.inf.be.Bid;
import it.pelsarex.inf.be.Category;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.be.ItemImage;
import it.pelsarex.inf.be.User;
import it.pelsarex.inf.bl.AuctionManager;
import it.pelsarex.inf.bl.ItemManager;
import it.pelsarex.inf.bl.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Model {
    private List<Auction> auctions;
    private List<Bid> bids;
    private List<Category> categories;
    private List<Item> items;
    private List<ItemImage> itemImages;
    private List<User> users;

    /**
     * Package-private, so only code in this package can create a Model; every list starts empty.
     */
    Model() {
        auctions = new ArrayList<>();
        bids = new ArrayList<>();
        categories = new ArrayList<>();
        items = new ArrayList<>();
        itemImages = new ArrayList<>();
        users = new ArrayList<>();
    }

    /**
     * Each getter returns the live list, not a copy, so a caller's changes show up in the model.
     */
    public List<Auction> getAuctions() {
        return auctions;
    }

    public List<Bid> getBids() {
        return bids;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<ItemImage> getItemImages() {
        return itemImages;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * Empties the lists in place, so references already handed out still point at the model's
     * lists.
     */
    public void clear() {
        getCategories().clear();
        getItems().clear();
        getItemImages().clear();
        getUsers().clear();
        getAuctions().clear();
        getBids().clear();
    }

    public void initialize() {
        try {
            clear();
            ItemManager.loadCategoriesFromFile();
            ItemManager.loadItemsFromFile();
            ItemManager.loadItemImagesFromFile();
            UserManager.loadUsersFromFile();
            AuctionManager.loadAuctionsFromFile();
            AuctionManager.loadBidsFromFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
