/*
 * Checks ItemImage equality across three cases per CSV row: the same instance, two instances from
 * the same image id, item id and path, and a fixed instance whose values all differ. Rows are
 * split on semicolons and trimmed, so the paths arrive without leading spaces.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.ItemImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ItemImageUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"1; 1; path/to/image1.jpg",
                        "2; 1; path/to/image2.jpg"
                        }, delimiter = ';' )
    void equalsUnitTestReflexive(int imageID, int itemID, String path) {
        ItemImage itemImage = new ItemImage(imageID,itemID, path);
        Assertions.assertEquals(itemImage, itemImage);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; path/to/image1.jpg",
                        "2; 1; path/to/image2.jpg"
            }, delimiter = ';' )
    void equalsUnitTestTrue(int imageID, int itemID, String path) {
        ItemImage itemImage1 = new ItemImage(imageID,itemID, path);
        ItemImage itemImage2 = new ItemImage(imageID,itemID, path);
        // Passing requires value equality; identity alone would fail here.
        Assertions.assertEquals(itemImage1, itemImage2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; 1; path/to/image1.jpg",
                        "2; 1; path/to/image2.jpg"
            }, delimiter = ';' )
    void equalsUnitTestFalse(int imageID, int itemID, String path) {
        // Its path also starts with a slash, unlike the row paths, so even the path field differs.
        ItemImage itemImage1 = new ItemImage(0, 0, "/path/to/image0.jpg");
        ItemImage itemImage2 = new ItemImage(imageID,itemID, path);
        Assertions.assertNotEquals(itemImage1, itemImage2);
    }
}
