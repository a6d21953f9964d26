/*
 * Registers and authenticates users held in the shared model's user list, and rebuilds that list
 * from a classpath resource. register validates each field in a fixed order, refuses duplicate
 * nicknames and seller SSNs, then stores a salted PBKDF2 string in place of the password; login
 * recomputes that string with the stored salt and compares the two. register and login return the
 * user or null and leave their outcome text in a static message read through getMessage.
 */
package it.pelsarex.inf.bl;

import it.pelsarex.inf.be.Seller;
import it.pelsarex.inf.be.User;
import it.pelsarex.inf.model.Model;
import it.pelsarex.inf.model.ModelFactory;
import it.pelsarex.inf.util.Regex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserManager {

    private static String message = "";

    public static String getMessage() {
        return message;
    }

    /**
     * Case-sensitive exact match, first match wins; a null nickname returns null before the model
     * is read.
     */
    private static User searchByNickName(String nickName) {

        if (nickName == null) {
            return null;
        }

        Model model = ModelFactory.getModel();
        List<User> users = model.getUsers();

        for (User current : users) {
            if (current.getNickName().contentEquals(nickName)) {
                return current;
            }
        }

        return null;
    }

    /**
     * Only Seller entries are compared, since plain users carry no SSN; register calls this only
     * with a non-empty ssn.
     */
    private static User searchBySSN(String ssn) {

        Model model = ModelFactory.getModel();
        List<User> users = model.getUsers();

        for (User current : users) {
            if (current instanceof Seller && ((Seller) current).getSsn().equals(ssn)) {
                return current;
            }
        }

        return null;
    }

    /**
     * The stored form of a password: the Base64 salt, a colon, then the Base64 PBKDF2 hash of the
     * password with that salt.
     */
    private static String hash(String password, byte[] salt) {
        // PBKDF2 with HMAC-SHA256, 600000 iterations and a 256-bit key, so the same password and
        // salt always give the same string, which login relies on. Checked crypto exceptions are
        // rethrown unchecked, so callers need no handler.
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ssn is the only argument allowed to be empty: an empty ssn makes a plain User, a valid one a
     * Seller. Checks stop at the first failure, and the uniqueness lookups run only after every
     * format check has passed.
     */
    public static User register(String nickName, String password,
                                String name,
                                String adress,
                                String phone,
                                String email,
                                String ssn){

        if (nickName == null || password == null || name == null ||
                adress == null || phone == null || email == null || ssn == null) {
            message = "Values cannot be NULL";
            return null;
        }

        if (nickName.isEmpty() || password.isEmpty() || name.isEmpty() ||
                adress.isEmpty() || phone.isEmpty() || email.isEmpty()) {
            message = "Please enter all necessary values";
            return null;
        }

        if (!Regex.ALPHANUMERIC.matcher(nickName).matches() || !Regex.ALPHANUMERIC.matcher(password).matches()
                || !Regex.ALPHANUMERIC.matcher(adress).matches()) {
            message = "No special characters allowed";
            return null;
        }
        //check if name is all letters
        if (!Regex.ALPHABETIC_WITH_SPACES.matcher(name).matches()) {
            message = "No special characters allowed";
            return null;
        }
        //check if phone number is all digits
        if (!Regex.DIGITS.matcher(phone).matches()) {
            message = "Please insert valid phone number";
            return null;
        }
        //check if phone number has 10 digits
        if (phone.length() != 10) {
            message = "Please insert valid phone number";
            return null;
        }
        //check if nickname starts with Letter
        if (!Regex.START_WITH_LETTER.matcher(nickName).find()) {
            message = "Nickname must start with a letter";
            return null;
        }
        //check if Password has at least 3 characters
        if (password.length() < 3) {
            message = "Password must be at least 3 characters long";
            return null;
        }

        //check if email is valid
        if (!Regex.EMAIL.matcher(email).matches()) {
            message = "Please insert a valid email address";
            return null;
        }

        //check if ssn is valid
        if (!ssn.isEmpty()) {
            //If an ssn was entered, check if it's correct
            if (!Regex.SSN.matcher(ssn).matches()) {
                message = "Please insert a valid SSN";
                return null;
            }
        }

        //check if nickname isn't taken
        if (searchByNickName(nickName) != null) {
            message = "Please select another nickname";
            return null;
        }

        //check if SSN isn't taken
        if (!ssn.isEmpty()) {
            if (searchBySSN(ssn) != null) {
                message = "SSN already registered";
                return null;
            }
        }

        // A fresh 16-byte random salt for each registration, so two users with the same password
        // get different stored strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        User user;
        if (ssn.isEmpty()) {
            user = new User(nickName, hash(password, salt), name, adress, phone, email, false);
        } else {
            user = new Seller(nickName, hash(password, salt), name, adress, phone, email, false, ssn);
        }

        // The constructor gets no user ID here, unlike the file loader, which passes one.
        ModelFactory.getModel().getUsers().add(user);

        if (!(user instanceof Seller)) {
            message = "You are now signed up as a user";
        } else {
            message = "You are now signed up as a seller";
        }
        return user;
    }

    public static User login(String nickName, String password){

        if (nickName == null || password == null) {
            message = "Values cannot be NULL";
            return null;
        }

        if (nickName.isEmpty() || password.isEmpty()) {
            message = "Please enter all values";
            return null;
        }

        User user = searchByNickName(nickName);

        //check if nickname exists in the system
        if (user == null) {
            message = "Nickname does not exist";
            return null;
        }

        // check if password for this nickname is the same provided, hashed with the stored salt
        String stored = user.getPassword();
        // The salt is the Base64 text before the first colon, so every stored password must have
        // the salt:hash form that hash writes; a stored value without a colon makes substring
        // throw.
        byte[] salt = Base64.getDecoder().decode(stored.substring(0, stored.indexOf(':')));
        // Hashing with the stored salt rebuilds the whole salt:hash string, which is compared with
        // the stored one; MessageDigest.isEqual does not return at the first differing byte.
        if (!MessageDigest.isEqual(hash(password, salt).getBytes(), stored.getBytes())) {
            message = "Wrong password";
            return null;
        }

        // The flag is set on the shared User object in the model, so every holder of that object
        // sees the user as logged in.
        user.setLoggedIn(true);
        message = "You are now logged in";
        return user;
    }

    public static void loadUsersFromFile() throws IOException {
        // Clearing first makes a reload replace every user, including any added by register since
        // the last load.
        List<User> users = ModelFactory.getModel().getUsers();
        users.clear();
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(UserManager.class.getResourceAsStream("/users.csv")))) {
            while ((line = br.readLine()) != null) {
                // use semicolon as separator
                String[] result = line.split(";");

                int userID = Integer.parseInt(result[0]);
                String nickName = result[1];
                // Kept exactly as read; login expects it in the salt:hash form.
                String password = result[2];
                String name = result[3];
                String adress = result[4];
                String phone = result[5];
                String email = result[6];
                // split drops only trailing empty strings, so an empty SSN between two separators
                // survives: a line ending in ";;false" gives result[7] as "" and builds a plain
                // User.
                String ssn = result[7];
                // parseBoolean yields true only for "true" in any letter case; any other text
                // gives false.
                boolean loggedIn = Boolean.parseBoolean(result[8]);
                User user;
                if (ssn.isEmpty()) {
                    user = new User(userID,nickName, password, name, adress, phone, email, loggedIn);
                } else {
                    user = new Seller(userID,nickName, password, name, adress, phone, email, loggedIn, ssn);
                }
                users.add(user);
            }
        }
    }
}
