/*
 * Checks Seller equality and how it relates to User. Three methods cover reflexivity, equality of
 * two Sellers made from the same values, and inequality against a Seller made from other values; a
 * fourth compares a Seller with a User holding the same shared values. Each CSV row feeds one run,
 * with the first column parsed as an int and the rest passed as trimmed text.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Seller;
import it.pelsarex.inf.be.User;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SellerUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"1; alice; alice123; Alice Example; Sampletown; 0123456789; alice@mail.example; ABCDEF12G34H567I",
                        "2; bob; bob123; Bob Sample; Testville; 0123456789; bob@mail.example; ABCDEF12G34H567J"
    }, delimiter = ';' )
    void equalsUnitTestReflexive(int userID, String nickName, String password, String name, String address, String phone, String email, String ssn) {
        // The boolean argument is fixed to false in every test rather than taken from the rows, so
        // that field is never varied.
        Seller seller = new Seller(userID, nickName, password, name, address, phone, email, false, ssn);
        Assertions.assertEquals(seller, seller);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; alice; alice123; Alice Example; Sampletown; 0123456789; alice@mail.example; ABCDEF12G34H567I",
                        "2; bob; bob123; Bob Sample; Testville; 0123456789; bob@mail.example; ABCDEF12G34H567J"
    }, delimiter = ';' )
    void equalsUnitTestTrue(int userID, String nickName, String password, String name, String address, String phone, String email, String ssn) {
        Seller seller1 = new Seller(userID, nickName, password, name, address, phone, email, false, ssn);
        Seller seller2 = new Seller(userID, nickName, password, name, address, phone, email, false, ssn);
        Assertions.assertEquals(seller1, seller2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; alice; alice123; Alice Example; Sampletown; 0123456789; alice@mail.example; ABCDEF12G34H567I",
                        "2; bob; bob123; Bob Sample; Testville; 0123456789; bob@mail.example; ABCDEF12G34H567J"
    }, delimiter = ';' )
    void equalsUnitTestFalse(int userID, String nickName, String password, String name, String address, String phone, String email, String ssn) {
        // All values except the false flag differ from both rows.
        Seller seller1 = new Seller(0, "dummyNickName", "dummyPassword", "Some name", "Some address", "Some phone", "some@email.com", false, "AAAAAA11A11A111A");
        Seller seller2 = new Seller(userID, nickName, password, name, address, phone, email, false, ssn);
        Assertions.assertNotEquals(seller1, seller2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; alice; alice123; Alice Example; Sampletown; 0123456789; alice@mail.example; ABCDEF12G34H567I",
                        "2; bob; bob123; Bob Sample; Testville; 0123456789; bob@mail.example; ABCDEF12G34H567J"
    }, delimiter = ';' )
    void equalsUnitTestInheritanceFalse(int userID, String nickName, String password, String name, String address, String phone, String email, String ssn) {
        // The User gets every value the Seller gets except the last one, so the two differ only in
        // type and that extra value.
        User user = new User(userID, nickName, password, name, address, phone, email, false);
        Seller seller = new Seller(userID, nickName, password, name, address, phone, email, false, ssn);
        // JUnit evaluates this as user.equals(seller), so User equality must reject a Seller even
        // when all shared fields match.
        Assertions.assertNotEquals(user, seller);
    }

}
