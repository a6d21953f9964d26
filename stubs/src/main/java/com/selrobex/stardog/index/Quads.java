// Stands in for the host RDF database server: makes quads.
package com.selrobex.stardog.index;

public final class Quads {

    private Quads() {
    }

    public static Quad create(long theSubject, long thePredicate, long theObject, long theContext) {
        return new Quad(theSubject, thePredicate, theObject, theContext);
    }
}
