/*
 * Holds a user's account and contact data and a logged-in flag, with an ID from a class-wide
 * counter. The short constructor takes the counter plus one; the long one, for users read back,
 * keeps the given ID and lifts the counter to it when larger. Besides the ID, the flag is the only
 * field with a setter, so the rest stays as constructed.
 */
package it.pelsarex.inf.be;

import java.util.Objects;

/**
 * User record. IDs come from a class-wide counter in the same way as Bid; Seller shares it.
 */
public class User {
    private static int maxID;
    private int userID;
    private String nickName;
    private String password;
    private String name;
    private String address;
    private String phone;
    private String email;
    private boolean loggedIn;

    public User(String nickName, String password, String name, String address, String phone, String email,
                boolean loggedIn) {
        this.nickName = nickName;
        this.password = password;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.loggedIn = loggedIn;
        userID = maxID + 1;
        maxID++;
    }

    public User(int userID, String nickName, String password, String name, String address, String phone, String email,
                boolean loggedIn) {
        // The delegated call moves the counter on by one first: at 10, loading user 7 leaves it at
        // 11, and loading user 20 raises it to 20.
        this(nickName, password, name, address, phone, email, loggedIn);
        this.userID = userID;
        if (userID > maxID) {
            maxID = userID;
        }
    }

    public static int getMaxID() {
        return maxID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        User user = (User) o;
        // The password is left out: it is kept salted and hashed, so one password has many forms.
        return userID == user.userID
                && loggedIn == user.loggedIn
                && nickName.equals(user.nickName)
                && name.equals(user.name)
                && address.equals(user.address)
                && phone.equals(user.phone)
                && email.equals(user.email);
    }

    @Override
    public int hashCode() {
        // The password is left out here as well, so users that equals treats as equal also share a
        // hash code.
        return Objects.hash(userID, nickName, name, address, phone, email, loggedIn);
    }

    @Override
    public String toString() {
        // The password is not part of the printed form.
        return "User{" +
                "userID=" + userID +
                ", nickName='" + nickName + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", loggedIn=" + loggedIn +
                '}';
    }
}
