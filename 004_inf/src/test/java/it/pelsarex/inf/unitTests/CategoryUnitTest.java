/*
 * Checks that Category equality is reflexive, holds for two instances built from the same id and
 * description, and fails against a Category with a different id and description. Each CSV row
 * gives one run of each method.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Category;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CategoryUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"1; Computers",
                        "2; Shoes"
                        }, delimiter = ';' )
    void equalsUnitTestReflexive(int categoryID, String Description) {
        Category category = new Category(categoryID, Description);
        Assertions.assertEquals(category, category);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; Computers",
                        "2; Shoes"
            }, delimiter = ';' )
    void equalsUnitTestTrue(int categoryID, String Description) {
        Category category1 = new Category(categoryID, Description);
        Category category2 = new Category(categoryID, Description);
        // Two separately constructed objects must be equal, so Category needs value equality
        // rather than the identity comparison Object.equals gives.
        Assertions.assertEquals(category1, category2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; Computers",
                        "2; Shoes"
            }, delimiter = ';' )
    void equalsUnitTestFalse(int categoryID, String Description) {
        // Id 0 differs from both rows.
        Category category1 = new Category(0,"Some description");
        Category category2 = new Category(categoryID, Description);
        Assertions.assertNotEquals(category1, category2);
    }
}
