/*
 * Parameterized checks of User.equals: reflexivity, equality of two separately built instances
 * with identical arguments, and inequality against a dummy user. Each @CsvSource row is split on
 * ';', spaces around unquoted values are trimmed, and the first column is converted to the int
 * userID.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.User;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UserUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"1; anton; man123; Anton Berger; Kaltern; 0123456789; anton@berger.example",
                        "2; bruno; dan123; Bruno Kofler; Sexten; 0123456789; bruno@kofler.example"}, delimiter = ';')
    void equalsUnitTestReflexive(int userID, String nickName, String password, String name, String address, String phone, String email) {
        User user = new User(userID, nickName, password, name, address, phone, email, false);
        Assertions.assertEquals(user, user);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; anton; man123; Anton Berger; Kaltern; 0123456789; anton@berger.example",
            "2; bruno; dan123; Bruno Kofler; Sexten; 0123456789; bruno@kofler.example"}, delimiter = ';')
    void equalsUnitTestTrue(int userID, String nickName, String password, String name, String address, String phone, String email) {
        User user1 = new User(userID, nickName, password, name, address, phone, email, false);
        // Two distinct objects are built so that assertEquals depends on User.equals rather than
        // on object identity.
        User user2 = new User(userID, nickName, password, name, address, phone, email, false);
        Assertions.assertEquals(user1, user2);
    }

    @ParameterizedTest
    @CsvSource(value = {"1; anton; man123; Anton Berger; Kaltern; 0123456789; anton@berger.example",
            "2; bruno; dan123; Bruno Kofler; Sexten; 0123456789; bruno@kofler.example"}, delimiter = ';')
    void equalsUnitTestFalse(int userID, String nickName, String password, String name, String address, String phone, String email) {
        // The dummy differs from both rows in every field, ID 0 included, so this passes if equals
        // compares any single field and shows nothing about which fields it checks.
        User user1 = new User(0, "dummyNickName", "dummyPassword", "Some name", "Some address", "Some phone", "some@email.com", false);
        User user2 = new User(userID, nickName, password, name, address, phone, email, false);
        Assertions.assertNotEquals(user1, user2);
    }
}
