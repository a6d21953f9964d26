/*
 * Tests how UserManager looks users up, registers them, logs them in, stores passwords and loads
 * users from file, running each test after ModelFactory.getModel().initialize(). The four
 * table-driven factories pair an inputs list with an outputs list by index. They wrap each pair in
 * a DynamicTest lambda and return the whole collection, so initialize and the ID bookkeeping run
 * while the collection is built, before any lambda executes. The search methods are reached
 * through reflection, while register and login are called statically on UserManager.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Seller;
import it.pelsarex.inf.be.User;
import it.pelsarex.inf.bl.UserManager;
import it.pelsarex.inf.model.ModelFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.function.Executable;

class UserManagerUnitTest {

    /**
     * Null, empty and blank nicknames and the unknown "joe" are expected to give null. The three
     * seed nicknames are expected to give users equal to the seed records, with bruno and max as
     * Seller instances carrying an SSN.
     */
    @TestFactory
    Collection<DynamicTest> searchByNickNameUnitTest() {
        ModelFactory.getModel().initialize();

        // inputs and outputs are matched by index, so both lists must keep the same length and
        // order; the loop reads outputs at the inputs index.
        List<String> inputs = new ArrayList<>(
                Arrays.asList(null,
                        "",
                        "   ",
                        "joe",
                        "anton",
                        "bruno",
                        "max"));

        List<User> outputs = new ArrayList<>(
                Arrays.asList(null,
                        null,
                        null,
                        null,
                        new User(1, "anton", "123", "Anton Berger", "Kaltern", "0123456789", "aberger@university.example", false),
                        new Seller(2, "bruno", "admin", "Bruno Kofler", "Sexten", "0123456789", "bkofler@university.example", false, "ZZZZZZ12G34H567I"),
                        new Seller(3, "max", "admin", "Max Mustermann", "Berlin", "9876543210", "max.mustermann@mail.de", false, "MSTMXA12A34H567I")));

        Collection<DynamicTest> dynamicTests = new ArrayList<>();
        // Iterate test input combinations
        for (int i = 0; i < inputs.size(); i++) {
            // These are declared inside the loop so each lambda captures its own effectively final
            // values; i changes on every pass and could not be captured.
            String nickName = inputs.get(i);
            User user = outputs.get(i);

            Executable executable = () -> {

                // A fresh UserManager is built per test through its no-argument constructor, and
                // Class.newInstance lets any checked exception from that constructor through
                // unchecked.
                Object userManagerInstance = UserManager.class.newInstance();
                // getDeclaredMethod matches the exact name and a single String parameter,
                // searching only methods declared on UserManager itself, so a rename or signature
                // change shows up as NoSuchMethodException at run time rather than at compile
                // time.
                Method m = userManagerInstance.getClass().getDeclaredMethod("searchByNickName", String.class);
                m.setAccessible(true); // if private
                // An exception thrown inside the invoked method arrives wrapped in
                // InvocationTargetException and fails the test instead of reaching the comparison.
                Assertions.assertEquals(user, m.invoke(userManagerInstance, nickName));
            };

            // String concatenation prints a null input as null, so the null case and the empty
            // case get different display names.
            String displayName = "Search nickname: '" + nickName + "'";

            // Add the tests
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    /**
     * Here "ABC" is too short and "AAAAAA12A34A567A" has a plausible shape but belongs to no seed
     * user, so both are expected to give null. Only the SSNs held by bruno and max are expected to
     * return their Seller records.
     */
    @TestFactory
    Collection<DynamicTest> searchBySSNUnitTest() {
        ModelFactory.getModel().initialize();

        List<String> inputs = new ArrayList<>(
                Arrays.asList(null,
                        "   ",
                        "",
                        "ABC",
                        "AAAAAA12A34A567A",
                        "ZZZZZZ12G34H567I",
                        "MSTMXA12A34H567I"));

        List<User> outputs = new ArrayList<>(
                Arrays.asList(null,
                        null,
                        null,
                        null,
                        null,
                        new Seller(2, "bruno", "admin", "Bruno Kofler", "Sexten", "0123456789", "bkofler@university.example", false, "ZZZZZZ12G34H567I"),
                        new Seller(3, "max", "admin", "Max Mustermann", "Berlin", "9876543210", "max.mustermann@mail.de", false, "MSTMXA12A34H567I")));

        Collection<DynamicTest> dynamicTests = new ArrayList<>();
        // Iterate test input combinations
        for (int i = 0; i < inputs.size(); i++) {
            String ssn = inputs.get(i);
            User user = outputs.get(i);

            Executable executable = () -> {

                Object userManagerInstance = UserManager.class.newInstance();
                Method m = userManagerInstance.getClass().getDeclaredMethod("searchBySSN", String.class);
                m.setAccessible(true); // if private
                Assertions.assertEquals(user, m.invoke(userManagerInstance, ssn));
            };

            String displayName = "Search SSN: '" + ssn + "'";

            // Add the tests
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    @TestFactory
    Collection<DynamicTest> registerUnitTest() {
        ModelFactory.getModel().initialize();

        // Each row lists nickName, password, name, address, phone, email and SSN in that order,
        // and the loop reads them back by position. Each of the first 21 rows holds at least one
        // value the test expects register to refuse: a null or blank field, characters such as
        // '@', '!', '(' or '=', digits in a name, a 13-digit phone, a malformed email, a wrongly
        // shaped or sized SSN, or a nickname or SSN a seed user already has. "user1" is rejected
        // first and accepted later, so the rejected attempt must store nothing.
        List<List<Object>> inputs = new ArrayList<>(
                Arrays.asList(new ArrayList<>(Arrays.asList("user1", null, "User U", "Bozen", "0123456789", "doe@example.com", "")),
                        new ArrayList<>(Arrays.asList("   ", "1234", "User U", "Bozen", "0123456789", "doe@example.com", "")),
                        new ArrayList<>(Arrays.asList("", "1234", "Max Mustermann", "Bozen", "0123456789", "doe@example.com", "")),
                        new ArrayList<>(Arrays.asList("foo", "", "", "Bozen", "0123456789", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("br@no", "123A", "Bruno", "Bozen", "0123456789", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("bruno", "123A!", "Bruno", "Bozen", "0123456789", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("bruno", "123A", "Bruno", "Bozen (", "0123456789", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("bruno", "123A", "Bruno123", "Bozen", "0123456789", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("bruno", "123A", "Bruno===", "Bozen", "0123456789", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("bruno", "123A", "Bruno", "Bozen", "0123456789012", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("123anna", "123A", "Anna", "Bozen", "0123456789", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("anna", "1", "Anna", "Bozen", "0123456789012", "doe@example.com", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("anna", "123A", "Anna", "Bozen", "0123456789012", "a", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("anna", "123A", "Anna", "Bozen", "0123456789012", "a@b", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("anna", "123A", "Anna", "Bozen", "0123456789012", "a@b.c", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("anna", "123A", "Anna", "Bozen", "0123456789012", "doe@example.1234", "ABCDEF12G34H567I")),
                        new ArrayList<>(Arrays.asList("anna", "123A", "Anna", "Bozen", "0123456789012", "doe@example.com", "111111AA1AA1AAA1")),
                        new ArrayList<>(Arrays.asList("anna", "123A", "Anna", "Bozen", "0123456789012", "doe@example.com", "ABCDEF12G34")),
                        new ArrayList<>(Arrays.asList("anna", "123A", "Anna", "Bozen", "0123456789012", "doe@example.com", "ABCDEF12G34H567IJ")),
                        new ArrayList<>(Arrays.asList("anton", "1234", "Anton B", "Bozen", "0123456789", "doe@example.com", "")),
                        new ArrayList<>(Arrays.asList("foo", "1234", "Foo", "Bozen", "0123456789", "doe@example.com", "ZZZZZZ12G34H567I")),
                        new ArrayList<>(Arrays.asList("user1", "1234", "User U", "Bozen", "0123456789", "doe@example.com", "")),
                        new ArrayList<>(Arrays.asList("user2", "1234", "User U", "Bozen", "0123456789", "doe@example.com", "ABCDEF12G34H567I"))));

        List<User> outputs = new ArrayList<>(
                Arrays.asList(null,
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
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        new User("user1", "1234", "User U", "Bozen", "0123456789", "doe@example.com", false),
                        new Seller("user2", "1234", "User U", "Bozen", "0123456789", "doe@example.com", false, "ABCDEF12G34H567I")));

        Collection<DynamicTest> dynamicTests = new ArrayList<>();
        // Read once while the collection is built. Each expected success takes the next ID, so if
        // getMaxID returns 3, user1 expects 4 and user2 expects 5. This assumes rejected rows
        // consume no ID and the tests run in list order.
        int maxID = User.getMaxID();
        // Iterate test input combinations
        for (int i = 0; i < inputs.size(); i++) {
            List<Object> input = inputs.get(i);
            String nickName = (String) input.get(0);
            String password = (String) input.get(1);
            String name = (String) input.get(2);
            String address = (String) input.get(3);
            String phone = (String) input.get(4);
            String email = (String) input.get(5);
            String ssn = (String) input.get(6);

            User output = outputs.get(i);
            if (output != null) {
                maxID++;
                // The expected objects come from constructors without an ID, so the ID register is
                // expected to assign is set here before comparing.
                output.setUserID(maxID);
            }

            // The whole expected object, including its assigned ID, is compared with what register
            // returns; null is expected for every rejected row.
            Executable executable = () -> Assertions.assertEquals(output, UserManager.register(nickName, password, name, address, phone, email, ssn));

            // Every field goes into the name so a failing row can be identified, with nulls shown
            // as null.
            String displayName = "Register user: nickName='" + nickName + "', " +
                                            "password='" + password + "', " +
                                            "name='" + name + "', " +
                                            "address='" + address + "', " +
                                            "phone='" + phone + "', " +
                                            "email='" + email + "', " +
                                            "SSN='" + ssn + "'";

            // Add the tests
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    @TestFactory
    Collection<DynamicTest> loginUnitTest() {
        ModelFactory.getModel().initialize();

        // The row ("", "123") appears twice, giving two tests with the same display name. The
        // unknown "foo" and anton's wrong password "234" are expected to fail with null.
        List<List<Object>> inputs = new ArrayList<>(
                Arrays.asList(new ArrayList<>(Arrays.asList("", null)),
                        new ArrayList<>(Arrays.asList(null, "123")),
                        new ArrayList<>(Arrays.asList("", "123")),
                        new ArrayList<>(Arrays.asList("   ", "123")),
                        new ArrayList<>(Arrays.asList("", "123")),
                        new ArrayList<>(Arrays.asList("name", "")),
                        new ArrayList<>(Arrays.asList("", "")),
                        new ArrayList<>(Arrays.asList("foo", "123")),
                        new ArrayList<>(Arrays.asList("anton", "234")),
                        new ArrayList<>(Arrays.asList("anton", "123"))));

        // Only anton with "123" succeeds. The expected user matches the seed record except for the
        // last constructor flag, which the test expects login to return as true.
        List<User> outputs = new ArrayList<>(
                Arrays.asList(null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        new User(1, "anton", "123", "Anton Berger", "Kaltern", "0123456789", "aberger@university.example", true)));

        Collection<DynamicTest> dynamicTests = new ArrayList<>();
        // Iterate test input combinations
        for (int i = 0; i < inputs.size(); i++) {
            List<Object> input = inputs.get(i);
            String nickName = (String) input.get(0);
            String password = (String) input.get(1);
            User output = outputs.get(i);

            Executable executable = () -> Assertions.assertEquals(output, UserManager.login(nickName, password));

            String displayName = "Login: nickname='" + nickName + "', " +
                                            "password='" + password + "'";

            // Add the tests
            dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
        }

        return dynamicTests;
    }

    @Test
    void passwordsAreKeptHashedUnitTest() {
        // Neither a registered password nor a seed one is held as typed, yet both still log in.
        ModelFactory.getModel().initialize();
        // No other row in this class registers "user3", so a user is expected here; a null result
        // would end the test with a NullPointerException on the next line.
        User user = UserManager.register("user3", "1234", "User U", "Bozen", "0123456789", "doe@example.com", "");
        Assertions.assertNotEquals("1234", user.getPassword());
        // Logging in with the plain text must still work against the stored form, and it must give
        // back a user equal to the one register returned.
        Assertions.assertEquals(user, UserManager.login("user3", "1234"));
        // anton's seed password "123" must also be held in a form other than the typed text, even
        // though login accepts "123".
        Assertions.assertNotEquals("123", UserManager.login("anton", "123").getPassword());
    }

    @Test
    void loadUsersFromFileUnitTest() {
        List<User> users = new ArrayList<>( // List of users that should be loaded from file
                Arrays.asList(new User(1, "anton", "123", "Anton Berger", "Kaltern", "0123456789", "aberger@university.example", false),
                        new Seller(2, "bruno", "admin", "Bruno Kofler", "Sexten", "0123456789", "bkofler@university.example", false, "ZZZZZZ12G34H567I"),
                        new Seller(3, "max", "admin", "Max Mustermann", "Berlin", "9876543210", "max.mustermann@mail.de", false, "MSTMXA12A34H567I")));

        // The model's user list is compared with List.equals, so the count, the order and each
        // user's fields must all match these three records.
        try {
            // Call method that is tested
            UserManager.loadUsersFromFile();
            // Compare expected values
            Assertions.assertEquals(users, ModelFactory.getModel().getUsers());
        } catch (IOException e) {
            // The IOException is printed and turned into an explicit failure instead of
            // propagating out of the test.
            e.printStackTrace();
            Assertions.fail();
        }
    }
}
