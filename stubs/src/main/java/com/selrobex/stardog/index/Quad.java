// Stands in for the host RDF database server: a statement as four dictionary ids.
package com.selrobex.stardog.index;

public final class Quad {

    private final long mSubject;

    private final long mPredicate;

    private final long mObject;

    private final long mContext;

    Quad(long theSubject, long thePredicate, long theObject, long theContext) {
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
        mContext = theContext;
    }

    public long getSubject() {
        return mSubject;
    }

    public long getPredicate() {
        return mPredicate;
    }

    public long getObject() {
        return mObject;
    }

    public long getContext() {
        return mContext;
    }

    @Override
    public String toString() {
        return "(" + mSubject + ", " + mPredicate + ", " + mObject + ", " + mContext + ")";
    }
}
