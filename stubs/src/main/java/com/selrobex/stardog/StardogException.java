// Stands in for the host RDF database server: its unchecked failure.
package com.selrobex.stardog;

public class StardogException extends RuntimeException {

    public StardogException(String theMessage) {
        super(theMessage);
    }

    public StardogException(Throwable theCause) {
        super(theCause);
    }

    public StardogException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }
}
