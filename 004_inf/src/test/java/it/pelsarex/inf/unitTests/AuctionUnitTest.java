/*
 * Checks the equality of Auction: an instance equals itself, two built from the same five values
 * are equal, and one built from other values is not. Each method runs once per CSV row; JUnit
 * splits on semicolons, trims the fields and turns the date text into a Timestamp via
 * Timestamp.valueOf.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Auction;

import java.sql.Timestamp;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AuctionUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 2019-11-04 11:56:00; 2019-11-04 13:00:00; 50",
                        "2; 1; 2019-11-20 00:00:00; 2019-11-25 00:00:00; 150"
                        }, delimiter = ';' )
    void equalsUnitTestReflexive(int auctionID, int itemID, Timestamp startDate, Timestamp endDate, int startPrice) {
        Auction auction = new Auction(auctionID, itemID, startDate, endDate, startPrice);
        Assertions.assertEquals(auction, auction);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 2019-11-04 11:56:00; 2019-11-04 13:00:00; 50",
                        "2; 1; 2019-11-20 00:00:00; 2019-11-25 00:00:00; 150"
            }, delimiter = ';' )
    void equalsUnitTestTrue(int auctionID, int itemID, Timestamp startDate, Timestamp endDate, int startPrice) {
        Auction auction1 = new Auction(auctionID, itemID, startDate, endDate, startPrice);
        // Both objects share the same Timestamp instances, so this does not show that distinct but
        // equal Timestamps compare equal.
        Auction auction2 = new Auction(auctionID, itemID, startDate, endDate, startPrice);
        Assertions.assertEquals(auction1, auction2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 2019-11-04 11:56:00; 2019-11-04 13:00:00; 50",
                        "2; 1; 2019-11-20 00:00:00; 2019-11-25 00:00:00; 150"
            }, delimiter = ';' )
    void equalsUnitTestFalse(int auctionID, int itemID, Timestamp startDate, Timestamp endDate, int startPrice) {
        // Every value here differs from both rows, so the check holds if equals compares any one
        // field.
        Auction auction1 = new Auction(0, 0, Timestamp.valueOf("2000-01-01 00:00:00"), Timestamp.valueOf("2000-01-30 00:00:00"), 500);
        Auction auction2 = new Auction(auctionID, itemID, startDate, endDate, startPrice);
        Assertions.assertNotEquals(auction1, auction2);
    }
}
