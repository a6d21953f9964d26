/*
 * Extends User with an ssn string, taken by both constructors: one without and one with a userID,
 * each passing the shared fields to the matching User constructor. Equality first requires the
 * exact same class, then both the User part and the ssn to match; hashCode and toString likewise
 * build on User's result.
 */
package it.pelsarex.inf.be;

import java.util.Objects;

public class Seller extends User {
    private String ssn;

    public Seller(String nickName, String password, String name, String address, String phone, String email,
                  boolean loggedIn, String ssn) {
        super(nickName, password, name, address, phone, email, loggedIn);
        this.ssn = ssn;
    }

    public Seller(int userID, String nickName, String password, String name, String address, String phone, String email,
                  boolean loggedIn, String ssn) {
        super(userID, nickName, password, name, address, phone, email, loggedIn);
        this.ssn = ssn;
    }

    public String getSsn() {
        return ssn;
    }

    @SuppressWarnings("unused")
    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Seller seller = (Seller) o;
        return super.equals(o) && ssn.equals(seller.ssn);
    }

    @Override
    public int hashCode() {
        // Mixes User's hash with ssn, so two sellers that are equal under equals get equal hashes
        // as long as User's hashCode agrees with its own equals.
        return Objects.hash(super.hashCode(), ssn);
    }

    @Override
    public String toString() {
        // Appends the Seller{...} block directly after User's text, with no separator between
        // them.
        return super.toString() + "Seller{" +
                "ssn='" + ssn + '\'' +
                '}';
    }
}
