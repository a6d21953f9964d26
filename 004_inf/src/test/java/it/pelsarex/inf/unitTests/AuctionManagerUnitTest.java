/*
 * Tests AuctionManager's auction, bid and item queries with JUnit 5. Most checks are table-driven
 * test factories: each pairs an input list with an expected-output list by index and emits one
 * DynamicTest per pair. Private helpers are reached by reflection on a new AuctionManager
 * instance, and public static methods are called directly. Nine of the ten factories first call
 * ModelFactory.getModel().initialize(), so their expectations depend on the auctions, bids and
 * items present after that call. The open-auction and place-bid factories also predict the IDs the
 * manager will assign. Two plain tests check that the file loaders leave the model holding the
 * expected auctions and bids.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Auction;
import it.pelsarex.inf.be.Bid;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.bl.AuctionManager;
import it.pelsarex.inf.model.ModelFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.function.Executable;

/**
 * The class holds no fields. The state shared between its tests is the static model from
 * ModelFactory and the maximum IDs reported by Auction.getMaxID and Bid.getMaxID, so tests that
 * open auctions or place bids can affect later ones.
 */
class AuctionManagerUnitTest {
    /**
     * Checks the private searchAuctionByID(int). IDs 1 to 3 match the three auctions in the
     * initialized model; -1, 0 and 4 match none and are expected to give null rather than throw.
     */
    @TestFactory
    Collection<DynamicTest> searchAuctionByIDUnitTest() {
        // This runs once, while the factory builds its list. The dynamic tests run only after the
        // collection is returned, so all of them share the model state this call sets up.
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<Integer> inputs  = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));

        /* We define a list of expected outputs */
        List<Auction> outputs  = new ArrayList<>(Arrays.asList(
                null,
                null,
                new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000),
                null
        ));


        // Inputs and outputs are parallel lists paired by position, so both must have the same
        // length. An extra input with no output would make outputs.get(i) throw while the factory
        // is still building.
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            int id = inputs.get(i);

            /* We get the value of the i-th element of outputs */
            Auction auction = outputs.get(i);

            // The lambda is not run here. It captures this iteration's id and expected auction and
            // runs later, when JUnit executes the dynamic test.
            Executable executable = () -> {
                Class<?> auctionManager = AuctionManager.class;
                // Each test creates its own instance through the no-argument constructor, because
                // searchAuctionByID is invoked as an instance method. If that constructor were
                // missing or inaccessible, newInstance would throw and the test would fail.
                Object auctionManagerInstance = auctionManager.newInstance();

                // getDeclaredMethod sees private methods declared on AuctionManager itself. The
                // name and the int.class parameter type must match exactly. A rename or signature
                // change shows up only at run time, as NoSuchMethodException, not at compile time.
                Method m = auctionManagerInstance.getClass().getDeclaredMethod("searchAuctionByID", int.class);
                // Without this call, invoking a private method from outside the class throws
                // IllegalAccessException.
                m.setAccessible(true);

                // invoke boxes id to Integer and unboxes it for the int parameter. An exception
                // thrown inside the method reaches the test wrapped in InvocationTargetException
                // and fails it. Equality relies on Auction.equals comparing field values.
                Assertions.assertEquals( auction, m.invoke(auctionManagerInstance, id));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            // The ID in the display name tells the dynamic tests apart in the report. For example,
            // the fourth case shows as "Test for ID: 2".
            displayNameStringBuilder.append("Test for ID: ");
            displayNameStringBuilder.append(id);

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * The expected outputs fix the range rules for the private isTimestampInRange. A target equal
     * to the lower bound (2019-11-01 against 2019-11-01) gives true. A target equal to the upper
     * bound (2019-11-08 against 2019-11-08) gives false. All-null arguments give false rather than
     * an exception.
     */
    @TestFactory
    Collection<DynamicTest> isTimeStampInRangeUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<List<Object>> inputs = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(
                        null,
                        null,
                        null)),
                new ArrayList<>(Arrays.asList(
                        Timestamp.valueOf("2019-11-01 00:00:00"),
                        Timestamp.valueOf("2019-11-07 00:00:00"),
                        Timestamp.valueOf("2019-11-08 00:00:00")
                )),
                new ArrayList<>(Arrays.asList(
                        Timestamp.valueOf("2019-11-01 00:00:00"),
                        Timestamp.valueOf("2019-10-07 00:00:00"),
                        Timestamp.valueOf("2019-10-08 00:00:00")
                )),
                new ArrayList<>(Arrays.asList(
                        Timestamp.valueOf("2020-01-01 00:00:00"),
                        Timestamp.valueOf("2019-12-31 23:59:59"),
                        Timestamp.valueOf("2020-01-01 01:00:00")
                )),
                new ArrayList<>(Arrays.asList(
                        Timestamp.valueOf("2019-11-02 00:00:00"),
                        Timestamp.valueOf("2019-11-01 00:00:00"),
                        Timestamp.valueOf("2019-11-08 00:00:00")
                )),
                new ArrayList<>(Arrays.asList(
                        Timestamp.valueOf("2019-11-01 00:00:00"),
                        Timestamp.valueOf("2019-11-01 00:00:00"),
                        Timestamp.valueOf("2019-11-08 00:00:00")
                )),
                new ArrayList<>(Arrays.asList(
                        Timestamp.valueOf("2019-11-08 00:00:00"),
                        Timestamp.valueOf("2019-11-01 00:00:00"),
                        Timestamp.valueOf("2019-11-08 00:00:00")
                ))

        ));

        /* We define a list of expected outputs */
        List<Boolean> outputs  = new ArrayList<>(Arrays.asList(
                false,
                false,
                false,
                true,
                true,
                true,
                false
        ));


        /* We run a test for each element in the list of inputs (i.e. for i=0,1,2,3,...) */
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            List<Object> input = inputs.get(i);
            // Each input row holds target, lower bound and upper bound, in that order. Casting
            // null to Timestamp succeeds, so the all-null row reaches the method unchanged.
            Timestamp target    = (Timestamp)input.get(0);
            Timestamp lowerBound = (Timestamp)input.get(1);
            Timestamp upperBound = (Timestamp)input.get(2);

            /* We get the value of the i-th element of outputs */
            boolean output = outputs.get(i);

            // A fresh instance and a fresh reflective lookup are made per test, so the dynamic
            // tests share no AuctionManager object.
            Executable executable = () -> {
                Class<?> auctionManager = AuctionManager.class;
                Object auctionManagerInstance = auctionManager.newInstance();

                // The lookup needs three Timestamp parameters in this order. It would not match a
                // method that takes them as another type, such as java.util.Date.
                Method m = auctionManagerInstance.getClass().getDeclaredMethod("isTimestampInRange",
                        Timestamp.class,
                        Timestamp.class,
                        Timestamp.class);
                m.setAccessible(true);

                // The primitive boolean expected value is boxed, and invoke returns a Boolean, so
                // assertEquals compares two Boolean objects. The case 2020-01-01 00:00:00 between
                // 2019-12-31 23:59:59 and 2020-01-01 01:00:00 expects true, across a year
                // boundary.
                Assertions.assertEquals( output, m.invoke(auctionManagerInstance, target, lowerBound, upperBound));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            // Appending a null Timestamp prints "null", so the all-null case gets a readable name
            // instead of failing.
            displayNameStringBuilder.append("target=");
            displayNameStringBuilder.append(target);
            displayNameStringBuilder.append(", ");
            displayNameStringBuilder.append("lowerBound=");
            displayNameStringBuilder.append(lowerBound);
            displayNameStringBuilder.append(", ");
            displayNameStringBuilder.append("upperBound=");
            displayNameStringBuilder.append(upperBound);

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * Covers the private searchAuctions(String[]). A null array, an array holding only null,
     * blanks or empty strings, and an array mixing valid words with null all expect every auction.
     * "pineapple" expects an empty list. "fiat" and "fiat","500" expect auction 1, "bmw" expects
     * auctions 2 and 3, and "x5" expects auction 3.
     */
    @TestFactory
    Collection<DynamicTest> searchAuctionsPrivateUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<String[]> inputs  = new ArrayList<>(Arrays.asList(
                null,
                new String[1],
                new String[]{"     "},
                new String[]{"fiat", null, "vw"},
                new String[]{""},
                new String[] {"fiat", "vw", "bmw", "mercedes"},
                new String[]{"pineapple"},
                new String[]{"fiat"},
                new String[]{"fiat", "500"},
                new String[]{"bmw"},
                new String[]{"x5"}
        ));

        /* We define a list of expected outputs */
        List<List<Auction>> outputs  = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(),
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                ))
        ));


        /* We run a test for each element in the list of inputs (i.e. for i=0,1,2,3,...) */
        for (int i=0; i<inputs.size(); i++) {
            /* We get the value of the i-th element of inputs */
            String[] input = inputs.get(i);

            /* We get the value of the i-th element of outputs */
            List<Auction> output = outputs.get(i);

            // The executable is the same reflective pattern as above; only the method looked up
            // and its argument type differ.
            Executable executable = () -> {
                Class<?> auctionManager = AuctionManager.class;
                Object auctionManagerInstance = auctionManager.newInstance();

                // Looking up the method with String[].class selects the array overload, not the
                // public searchAuctions(String) used later in this class.
                Method m = auctionManagerInstance.getClass().getDeclaredMethod("searchAuctions",
                        String[].class);
                m.setAccessible(true);

                // The cast to Object is needed because String[] is itself an Object[]. Without it,
                // invoke would take the array as its varargs list and pass each keyword as a
                // separate argument, and a null array would mean no arguments at all.
                Assertions.assertEquals( output, m.invoke(auctionManagerInstance, (Object) input));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("Test for keywords: ");
            // Each keyword is quoted in the name, so a blank keyword such as five spaces or a null
            // element stays visible in the report.
            if (input != null) {
                for (String keyword : input) {
                    displayNameStringBuilder.append("\"");
                    displayNameStringBuilder.append(keyword);
                    displayNameStringBuilder.append("\"");
                    displayNameStringBuilder.append(", ");
                }
            } else {
                // A null array has no keywords to list, so a fixed placeholder is appended
                // instead.
                displayNameStringBuilder.append("\\\"\"\\");
            }
            // After the loop the name ends with ", ", and removing the character at length minus 2
            // drops that comma and leaves a trailing space. For the array with one null element,
            // the name becomes Test for keywords: "null" followed by a space.
            displayNameStringBuilder.deleteCharAt(displayNameStringBuilder.length() - 2);

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * Checks the private searchBidsForAuction(int). Auction 1 is expected to hold bids of 6000 and
     * 6200, and auction 2 bids of 20000 and 22000. The other IDs give an empty list, not null. The
     * 6200 figure is the highest bid on auction 1 that placeBidUnitTest relies on.
     */
    @TestFactory
    Collection<DynamicTest> searchBidsForAuctionUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<Integer> inputs  = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));

        /* We define a list of expected outputs */
        List<List<Bid>> outputs  = new ArrayList<>(Arrays.asList(
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(Arrays.asList(
                        new Bid(1, 1, 1, Timestamp.valueOf("2019-10-24 15:00:00"), 6000),
                        new Bid(2, 2, 1, Timestamp.valueOf("2019-10-25 15:00:00"), 6200)
                )),
                new ArrayList<>(Arrays.asList(
                        new Bid(3, 1, 2, Timestamp.valueOf("2019-10-25 17:00:00"), 20000),
                        new Bid(4, 1, 2, Timestamp.valueOf("2019-10-26 08:00:00"), 22000)
                )),
                new ArrayList<>(),
                new ArrayList<>()
        ));

        // Same parallel-list pairing as the other factories: each ID is checked against the bid
        // list at the same index.
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            int id = inputs.get(i);

            /* We get the value of the i-th element of outputs */
            List<Bid> output = outputs.get(i);

            // A fresh instance per test, as in the earlier factories.
            Executable executable = () -> {
                Class<?> auctionManager = AuctionManager.class;
                Object auctionManagerInstance = auctionManager.newInstance();

                Method m = auctionManagerInstance.getClass().getDeclaredMethod("searchBidsForAuction",
                        int.class);
                m.setAccessible(true);

                // List.equals compares element by element in order, so the method must return bids
                // in the order listed: bid 1 before bid 2, and bid 3 before bid 4.
                Assertions.assertEquals( output, m.invoke(auctionManagerInstance, id));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("Test for ID: ");
            displayNameStringBuilder.append(id);

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;

    }

    /**
     * Checks the private searchHighestBid(List). The expectations require the first bid to win
     * ties: bids 6 and 7 both at 50 give bid 6, and bids 13 and 15 both at 200 give bid 13. A null
     * list, an empty list and a list holding only null all give null.
     */
    @TestFactory
    Collection<DynamicTest> searchHighestBidUnitTest() {
        // This factory does not initialize the model. Its inputs are built locally, and all bids
        // share one timestamp, so only ID and price tell them apart.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<List<Bid>> inputs  = new ArrayList<>(Arrays.asList(
                null,
                new ArrayList<>(),
                new ArrayList<>(Collections.singletonList(null)),
                new ArrayList<>(Collections.singletonList(new Bid(1,2,1, now, 50))),
                new ArrayList<>(Arrays.asList(
                        new Bid(2,2,1, now, 50),
                        new Bid(3,2,1, now, 100))
                ),
                new ArrayList<>(Arrays.asList(
                        new Bid(4,2,1, now, 100),
                        new Bid(5,2,1, now, 50))
                ),
                new ArrayList<>(Arrays.asList(
                        new Bid(6,2,1, now, 50),
                        new Bid(7,2,1, now, 50))
                ),
                new ArrayList<>(Arrays.asList(
                        new Bid(8,2,1, now, 200),
                        new Bid(9,2,1, now, 50),
                        new Bid(10,2,1, now, 60),
                        new Bid(11,2,1, now, 210),
                        new Bid(12,2,1, now, 80))
                ),
                new ArrayList<>(Arrays.asList(
                        new Bid(13, 2,1, now, 200),
                        new Bid(14, 2,1, now, 50),
                        new Bid(15, 2,1, now, 200))
                ))
        );

        /* We define a list of expected outputs */
        List<Bid> outputs  = new ArrayList<>(Arrays.asList(
                null,
                null,
                null,
                new Bid(1,2,1, now, 50),
                new Bid(3,2,1, now, 100),
                new Bid(4,2,1, now, 100),
                new Bid(6,2,1, now, 50),
                new Bid(11,2,1, now, 210),
                new Bid(13, 2,1, now, 200)
        ));


        // Each input list is handed to the method as it is, so the expected bid must equal a bid
        // from that same list. For example, the five-bid case peaks at 210 with bid 11.
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            List<Bid> input = inputs.get(i);

            /* We get the value of the i-th element of outputs */
            Bid output = outputs.get(i);

            // Same reflective setup as the other private-method tests.
            Executable executable = () -> {
                Class<?> auctionManager = AuctionManager.class;
                Object auctionManagerInstance = auctionManager.newInstance();

                // The lookup uses the raw List.class, because generic type arguments are erased at
                // run time.
                Method m = auctionManagerInstance.getClass().getDeclaredMethod("searchHighestBid",
                        List.class);
                m.setAccessible(true);

                // input has the static type List rather than Object[], so invoke wraps it as a
                // single argument. A null list therefore arrives as one null argument.
                Assertions.assertEquals( output, m.invoke(auctionManagerInstance, input));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("List of bids: ");
            // Each bid's toString is listed in the name. The case holding a single null element
            // prints "null".
            if (input != null) {
                for (Bid b : input) {
                    displayNameStringBuilder.append(b);
                    displayNameStringBuilder.append(", ");
                }
                // When at least one bid was appended, this drops the comma of the trailing ", "
                // separator.
                displayNameStringBuilder.deleteCharAt(displayNameStringBuilder.length() - 2);
            } else {
                // A null list has nothing to print, so the same fixed placeholder as the keyword
                // test is appended.
                displayNameStringBuilder.append("\\\"\"\\");
            }

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;



    }

    /**
     * Checks the private searchBiddedItems(int). User 1 has bids on auctions 1 and 2 in the bid
     * data, so two items are expected, the BMW X3 2007 item before the Fiat 500 item, and list
     * equality makes that order part of the check. User 2 bid only on auction 1, giving the Fiat
     * 500 item alone.
     */
    @TestFactory
    Collection<DynamicTest> searchBiddedItemsUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<Integer> inputs  = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));

        /* We define a list of expected outputs */
        List<List<Item>> outputs  = new ArrayList<>(Arrays.asList(
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(Arrays.asList(
                        new Item(5,3,1, "BMW X3 2007", 150),
                        new Item(2,2,1,"Fiat 500", 10)
                )),
                new ArrayList<>(Collections.singletonList(new Item(2, 2, 1, "Fiat 500", 10))),
                new ArrayList<>(),
                new ArrayList<>()
        ));

        // IDs with no bids, including -1 and 0, are expected to give an empty list.
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            int id = inputs.get(i);

            /* We get the value of the i-th element of outputs */
            List<Item> output = outputs.get(i);

            // Same reflective pattern as above.
            Executable executable = () -> {
                Class<?> auctionManager = AuctionManager.class;
                Object auctionManagerInstance = auctionManager.newInstance();

                Method m = auctionManagerInstance.getClass().getDeclaredMethod("searchBiddedItems",
                        int.class);
                m.setAccessible(true);

                // Item equality decides the match, so every field of the returned items must equal
                // the expected ones.
                Assertions.assertEquals( output, m.invoke(auctionManagerInstance, id));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("Test for ID: ");
            displayNameStringBuilder.append(id);

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }



    /**
     * Checks the public static selectAuction(String). Null, empty, non-numeric, zero, negative and
     * unknown IDs ("5") all expect null. Only "1" and "2" return auctions.
     */
    @TestFactory
    Collection<DynamicTest> selectAuctionUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<Object> inputs  = new ArrayList<>(Arrays.asList(
                null,
                "",
                "A",
                "0",
                "-5",
                "5",
                "1",
                "2"
        ));

        /* We define a list of expected outputs */
        List<Auction> outputs  = new ArrayList<>(Arrays.asList(
                null,
                null,
                null,
                null,
                null,
                null,
                new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000)
        ));


        // The inputs are held as List<Object>, and each element is cast back to String here. This
        // works because every element is either a String or null.
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            String input = (String)inputs.get(i);

            /* We get the value of the i-th element of outputs */
            Auction output = outputs.get(i);

            Executable executable = () -> {
                // selectAuction is public and static, so it is called directly with no instance or
                // reflection.
                Assertions.assertEquals( output, AuctionManager.selectAuction(input));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("Select auction: '");
            displayNameStringBuilder.append(input);
            displayNameStringBuilder.append("'");

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * Checks the public static searchAuctions(String). Here null, the empty string, the four-brand
     * phrase and "pineapple" all expect null, while the private array form in
     * searchAuctionsPrivateUnitTest expects every auction or an empty list for comparable inputs.
     */
    @TestFactory
    Collection<DynamicTest> searchAuctionsPublicUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<String> inputs  = new ArrayList<>(Arrays.asList(
                null,
                "",
                "fiat vw bmw mercedes",
                "pineapple",
                "fiat",
                "fiat 500",
                "bmw",
                "x5"
        ));

        /* We define a list of expected outputs */
        List<List<Auction>> outputs  = new ArrayList<>(Arrays.asList(
                null,
                null,
                null,
                null,
                new ArrayList<>(Collections.singletonList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000)
                )),
                new ArrayList<>(Collections.singletonList(
                        new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000)
                )),
                new ArrayList<>(Arrays.asList(
                        new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                )),
                new ArrayList<>(Collections.singletonList(
                        new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
                ))
        ));

        // Each keyword string is paired with the expected list at the same index.
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            String input = inputs.get(i);

            /* We get the value of the i-th element of outputs */
            List<Auction> output = outputs.get(i);

            Executable executable = () -> {
                // With a null expected value, assertEquals passes only if the method itself
                // returns null, not an empty list.
                Assertions.assertEquals( output, AuctionManager.searchAuctions(input));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("Search auction for keywords: ");
            displayNameStringBuilder.append(input);

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * Checks the public static openAuction. The first twelve rows expect null: each has a null,
     * empty or wrongly patterned date, an end before the start, or a price that is non-numeric,
     * zero or negative. The last two rows open auctions on items 1 and 3.
     */
    @TestFactory
    Collection<DynamicTest> openAuctionUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<List<Object>> inputs  = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(1, null, "2019-10-27 00:00:00", "100")), // invalid start date
                new ArrayList<>(Arrays.asList(1, "", null, "100")), // invalid end date
                new ArrayList<>(Arrays.asList(1, "", "2019-10-27 00:00:00", null)), // null start price
                new ArrayList<>(Arrays.asList(1, "", "2019-10-27 00:00:00", "100")), // invalid start date format
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "", "100")), // invalid end date format
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "2019-10-27 00:00:00", "")), // invalid start price format
                new ArrayList<>(Arrays.asList(1, "26/10/2019 00:00:00", "2020-11-01 00:00:00", "100")), // wrong start date pattern
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "27/10/2019 00:00:00", "100")), // wrong end date pattern
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "2019-10-25 00:00:00", "500")), // startDate > endDate
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "2019-10-27 00:00:00", "A")), // invalid start price
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "2019-10-27 00:00:00", "0")), // start price = 0
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "2019-10-27 00:00:00", "-5")), // start price < 0
                new ArrayList<>(Arrays.asList(1, "2019-10-26 00:00:00", "2019-10-27 00:00:00", "100")), // item ok!
                new ArrayList<>(Arrays.asList(3, "2019-10-26 00:00:00", "2019-10-27 00:00:00", "30000")) // item ok!
        ));

        /* We define a list of expected outputs */
        List<Auction> outputs  = new ArrayList<>(Arrays.asList(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                new Auction(1, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2019-10-27 00:00:00"), 100),
                new Auction(3, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2019-10-27 00:00:00"), 30000)
        ));


        // The expected IDs are counted from the maximum that exists when the factory runs. For
        // example, if getMaxID returns 3, the two expected auctions get IDs 4 and 5. This matches
        // only if openAuction numbers new auctions consecutively, the dynamic tests run in list
        // order, and rejected rows do not advance the count.
        int maxID = Auction.getMaxID();
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            List<Object> input = inputs.get(i);
            // Each row holds item ID, start date, end date and start price. Every value except the
            // item ID is passed as a raw string, so openAuction does the parsing and validation
            // under test.
            int itemID = (int)input.get(0);
            String startDate = (String)input.get(1);
            String endDate = (String)input.get(2);
            String startPrice = (String)input.get(3);

            /* We get the value of the i-th element of outputs */
            Auction output = outputs.get(i);

            // The expected Auction objects are given their IDs now, while the factory is building,
            // before any test runs. The expected constructor call takes no ID, so it is set here.
            if (output != null) {
                maxID++;
                output.setAuctionID(maxID);
            }

            Executable executable = () -> {
                // Each successful call adds an auction to the shared model, so the later cases
                // depend on the earlier ones having run first.
                Assertions.assertEquals( output, AuctionManager.openAuction(itemID,  startDate, endDate, startPrice));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            // The display name lists all four raw inputs, so each failing validation case can be
            // identified in the report.
            displayNameStringBuilder.append("Place Bid: itemID=");
            displayNameStringBuilder.append(itemID);
            displayNameStringBuilder.append(", ");
            displayNameStringBuilder.append("startDate='");
            displayNameStringBuilder.append(startDate);
            displayNameStringBuilder.append("', ");
            displayNameStringBuilder.append("endDate='");
            displayNameStringBuilder.append(endDate);
            displayNameStringBuilder.append("', ");
            displayNameStringBuilder.append("startPrice=");
            displayNameStringBuilder.append(startPrice);
            displayNameStringBuilder.append("'");

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * Checks the public static placeBid against auction 1, whose highest bid is 6200 and starting
     * price 5000. The expectations show a raise of 5 is rejected and a raise of 10 accepted: 6205
     * fails, 6210 succeeds, 6215 then fails against 6210, and 6220 succeeds.
     */
    @TestFactory
    Collection<DynamicTest> placeBidUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<List<Object>> inputs  = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(1, 1, null, "A")), // invalid bid time
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", null)), // invalid price
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "A")), // invalid price format
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "0")), // price = 0
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "-5")), // price < 0
                new ArrayList<>(Arrays.asList(1, 1, "2020-11-01 00:00:00", "50")), // bid time after the auction end
                new ArrayList<>(Arrays.asList(1, 3, "2019-10-25 00:00:00", "30000")), // bid time before the auction start
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "4000")), // price < start price
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "5500")), // price < highest bid
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "6205")), // price just above highest bid
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "6210")),
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "6215")),
                new ArrayList<>(Arrays.asList(1, 1, "2019-10-26 00:00:00", "6220"))
        ));

        /* We define a list of expected outputs */
        List<Bid> outputs  = new ArrayList<>(Arrays.asList(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                new Bid(1, 1, Timestamp.valueOf("2019-10-26 00:00:00"), 6210),
                null,
                new Bid(1, 1, Timestamp.valueOf("2019-10-26 00:00:00"), 6220)
        ));


        // Bid IDs are predicted the same way as auction IDs: only the two accepted bids get the
        // next consecutive IDs, in list order.
        int maxID = Bid.getMaxID();
        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            List<Object> input = inputs.get(i);
            int userID = (int)input.get(0);
            int auctionID = (int)input.get(1);
            Timestamp bidTime;
            // The bid time is the only value parsed before the call. A null row passes null, and
            // every other row is parsed with Timestamp.valueOf, which needs the yyyy-mm-dd
            // hh:mm:ss format.
            if (input.get(2) == null)
                bidTime = null;
            else
                bidTime = Timestamp.valueOf((String)input.get(2));

            String price = (String)input.get(3);

            /* We get the value of the i-th element of outputs */
            Bid output = outputs.get(i);

            // As with auctions, the expected bid's ID is filled in at build time, because the
            // four-argument Bid constructor used in the outputs takes no ID.
            if (output != null){
                maxID++;
                output.setBidID(maxID);
            }

            Executable executable = () -> {
                // An accepted bid changes the highest bid on auction 1, so these cases must run in
                // list order for the 6215 and 6220 expectations to hold.
                Assertions.assertEquals( output, AuctionManager.placeBid(userID, auctionID, bidTime, price));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("Place Bid: userID=");
            displayNameStringBuilder.append(userID);
            displayNameStringBuilder.append(", ");
            displayNameStringBuilder.append("auctionID=");
            displayNameStringBuilder.append(auctionID);
            displayNameStringBuilder.append(", ");
            displayNameStringBuilder.append("bidTime='");
            displayNameStringBuilder.append(bidTime);
            displayNameStringBuilder.append("', ");
            displayNameStringBuilder.append("price='");
            displayNameStringBuilder.append(price);
            displayNameStringBuilder.append("'");

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * Checks the public static trackBiddedItems(int) against the same expectations as the private
     * searchBiddedItems, including the BMW X3 2007 item before the Fiat 500 item for user 1.
     */
    @TestFactory
    Collection<DynamicTest> trackBiddedItemsUnitTest() {
        ModelFactory.getModel().initialize();
        Collection<DynamicTest> dynamicTests = new ArrayList<>();

        /* We define a list of inputs */
        List<Integer> inputs  = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));

        /* We define a list of expected outputs */
        List<List<Item>> outputs  = new ArrayList<>(Arrays.asList(
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(Arrays.asList(
                        new Item(5,3,1, "BMW X3 2007", 150),
                        new Item(2,2,1,"Fiat 500", 10)
                )),
                new ArrayList<>(Collections.singletonList(new Item(2, 2, 1, "Fiat 500", 10))),
                new ArrayList<>(),
                new ArrayList<>()
        ));

        for (int i=0; i<inputs.size(); i++) {

            /* We get the value of the i-th element of inputs */
            int id = inputs.get(i);

            /* We get the value of the i-th element of outputs */
            List<Item> output = outputs.get(i);

            Executable executable = () -> {
                // Called directly, as trackBiddedItems is public and static. Empty lists, not
                // null, are expected for users with no bids.
                Assertions.assertEquals( output, AuctionManager.trackBiddedItems(id));
            };

            /* We generate a name for the test */
            StringBuilder displayNameStringBuilder = new StringBuilder();
            displayNameStringBuilder.append("Test for ID: ");
            displayNameStringBuilder.append(id);

            String displayName = displayNameStringBuilder.toString();
            /* We add the test just defined to the list */
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * A plain test, not a factory: it calls the auction loader once and compares the whole model
     * list with the three expected auctions.
     */
    @Test
    void loadAuctionsFromFileUnitTest() {
        List<Auction> auctions= new ArrayList<>(Arrays.asList(
                new Auction(1, 2, Timestamp.valueOf("2019-10-23 10:00:00"), Timestamp.valueOf("2020-10-23 12:00:00"), 5000),
                new Auction(2, 5, Timestamp.valueOf("2019-10-25 00:00:00"), Timestamp.valueOf("2020-10-25 00:00:00"), 15000),
                new Auction(3, 6, Timestamp.valueOf("2019-10-26 00:00:00"), Timestamp.valueOf("2020-10-26 00:00:00"), 20000)
        ));

        try {
            // This test does not call initialize. It checks the model contents directly after the
            // load, so the comparison covers whatever auctions the model holds at that point.
            AuctionManager.loadAuctionsFromFile();

            // List equality requires the same three auctions in the same order, with no extras.
            Assertions.assertEquals(auctions, ModelFactory.getModel().getAuctions());
        } catch (IOException e) {
            // An IOException is printed and then turned into a test failure, so a missing or
            // unreadable file fails the test instead of erroring out with the exception.
            e.printStackTrace();
            Assertions.fail();
        }
    }

    /**
     * Same pattern for bids: after loading, the model must hold exactly the four expected bids in
     * order.
     */
    @Test
    void loadBidsFromFileUnitTest() {
        List<Bid> bids = new ArrayList<>(Arrays.asList(
                new Bid(1, 1, 1, Timestamp.valueOf("2019-10-24 15:00:00"), 6000),
                new Bid(2, 2, 1, Timestamp.valueOf("2019-10-25 15:00:00"), 6200),
                new Bid(3, 1, 2, Timestamp.valueOf("2019-10-25 17:00:00"), 20000),
                new Bid(4, 1, 2, Timestamp.valueOf("2019-10-26 08:00:00"), 22000)
        ));
        try {
            // As with auctions, the result is read straight from the shared model, with no
            // initialize call beforehand.
            AuctionManager.loadBidsFromFile();
            Assertions.assertEquals(bids, ModelFactory.getModel().getBids());
        } catch (IOException e) {
            e.printStackTrace();
            Assertions.fail();
        }
    }
}
