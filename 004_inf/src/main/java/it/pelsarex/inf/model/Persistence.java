/*
 * Holds the current session's state: the logged-in user and the selected item and auction, each
 * null until set.
 */
package it.pelsarex.inf.model;

import it.pelsarex.inf.be.Auction;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.be.User;

public class Persistence {
    private User loggedInUser;
    private Item selectedItem;
    private Auction selectedAuction;

    /**
     * Package-private; code outside this package gets the instance from PersistenceFactory.
     */
    Persistence() {
    }

    public User getLoggedInUser() {
        return loggedInUser;
    }

    /**
     * Accepts null, which clears the stored value.
     */
    public void setLoggedInUser(User loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Item selectedItem) {
        this.selectedItem = selectedItem;
    }

    public Auction getSelectedAuction() {
        return selectedAuction;
    }

    public void setSelectedAuction(Auction selectedAuction) {
        this.selectedAuction = selectedAuction;
    }
}
