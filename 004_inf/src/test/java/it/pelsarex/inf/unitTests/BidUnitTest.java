/*
 * Checks the equality of Bid in three cases: against itself, against a twin built from the same
 * five values, and against a Bid whose values all differ. Each CSV row, split on semicolons, feeds
 * one run, with the bid time converted from text to a Timestamp.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Bid;

import java.sql.Timestamp;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BidUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 1; 2019-11-04 11:56:00; 600",
                        "2; 1; 1; 2019-11-20 00:00:00; 100"
                        }, delimiter = ';' )
    void equalsUnitTestReflexive(int bidID, int userID, int auctionID, Timestamp bidTime, int price) {
        Bid bid = new Bid(bidID, userID, auctionID, bidTime, price);
        Assertions.assertEquals(bid, bid);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 1; 2019-11-04 11:56:00; 600",
                        "2; 1; 1; 2019-11-20 00:00:00; 100"
            }, delimiter = ';' )
    void equalsUnitTestTrue(int bidID, int userID, int auctionID, Timestamp bidTime, int price) {
        Bid bid1 = new Bid(bidID, userID, auctionID, bidTime, price);
        // The twin reuses the same Timestamp instance, so the time field may match by reference
        // alone.
        Bid bid2 = new Bid(bidID, userID, auctionID, bidTime, price);
        Assertions.assertEquals(bid1, bid2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 1; 2019-11-04 11:56:00; 600",
                        "2; 1; 1; 2019-11-20 00:00:00; 100"
            }, delimiter = ';' )
    void equalsUnitTestFalse(int bidID, int userID, int auctionID, Timestamp bidTime, int price) {
        // Id, user, auction, time and price all differ from each row.
        Bid bid1 = new Bid(0, 0, 0, Timestamp.valueOf("2000-01-01 00:00:00"), 500);
        Bid bid2 = new Bid(bidID, userID, auctionID, bidTime, price);
        Assertions.assertNotEquals(bid1, bid2);
    }
}
