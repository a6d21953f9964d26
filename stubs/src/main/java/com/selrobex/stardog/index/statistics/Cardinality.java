// Stands in for the host RDF database server: an estimated number of results and its accuracy.
package com.selrobex.stardog.index.statistics;

public final class Cardinality {

    /**
     * No estimate; its value is -1.
     */
    public static final Cardinality UNKNOWN = new Cardinality(-1, Accuracy.UNKNOWN);

    private final double mValue;

    private final Accuracy mAccuracy;

    private Cardinality(double theValue, Accuracy theAccuracy) {
        mValue = theValue;
        mAccuracy = theAccuracy;
    }

    public static Cardinality of(double theValue, Accuracy theAccuracy) {
        return new Cardinality(theValue, theAccuracy);
    }

    public static Cardinality of(double theValue) {
        return of(theValue, Accuracy.ACCURATE);
    }

    public double value() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue + " (" + mAccuracy + ")";
    }
}
