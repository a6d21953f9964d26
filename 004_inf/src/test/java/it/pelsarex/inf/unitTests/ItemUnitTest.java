/*
 * Checks Item equality against itself, against a copy built from the same item id, seller id,
 * category id, description and bid increment, and against an Item whose five values all differ.
 * JUnit runs each method once per semicolon-separated CSV row, parsing the numbers into ints.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Item;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ItemUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 1; Nice sweatshirt; 50",
                        "2; 1; 1; Black trousers; 15"
                        }, delimiter = ';' )
    void equalsUnitTestReflexive(int itemID, int sellerID, int categoryID, String description, int bidIncrement) {
        Item item = new Item(itemID, sellerID, categoryID, description, bidIncrement);
        Assertions.assertEquals(item, item);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 1; Nice sweatshirt; 50",
                        "2; 1; 1; Black trousers; 15"
            }, delimiter = ';' )
    void equalsUnitTestTrue(int itemID, int sellerID, int categoryID, String description, int bidIncrement) {
        // Both rows share seller 1 and category 1, but within a run both objects get identical
        // values, so whichever fields equals reads will match.
        Item item1 = new Item(itemID, sellerID, categoryID, description, bidIncrement);
        Item item2 = new Item(itemID, sellerID, categoryID, description, bidIncrement);
        Assertions.assertEquals(item1, item2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; 1; Nice sweatshirt; 50",
                        "2; 1; 1; Black trousers; 15"
            }, delimiter = ';' )
    void equalsUnitTestFalse(int itemID, int sellerID, int categoryID, String description, int bidIncrement) {
        // Each of the five values differs from both rows.
        Item item1 = new Item(0,0,0, "Some item", 99);
        Item item2 = new Item(itemID, sellerID, categoryID, description, bidIncrement);
        Assertions.assertNotEquals(item1, item2);
    }
}
