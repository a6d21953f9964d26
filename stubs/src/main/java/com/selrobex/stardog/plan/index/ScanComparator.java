// Stands in for the host RDF database server: a fixed order of scans, by predicate, subject, then object.
package com.selrobex.stardog.plan.index;

import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;

import java.util.Comparator;

public final class ScanComparator {

    /**
     * Constants before variables; constants by their string value, variables by id.
     */
    private static final Comparator<QueryTerm> TERMS = Comparator.comparing(QueryTerm::isVariable)
        .thenComparing((aLeft, aRight) -> aLeft.isVariable()
                                          ? Integer.compare(aLeft.getName(), aRight.getName())
                                          : aLeft.getValue().stringValue().compareTo(aRight.getValue().stringValue()));

    private static final Comparator<ScanNode> SCANS = Comparator.comparing(ScanNode::getPredicate, TERMS)
                                                                .thenComparing(ScanNode::getSubject, TERMS)
                                                                .thenComparing(ScanNode::getObject, TERMS);

    private ScanComparator() {
    }

    public static Comparator<ScanNode> instance() {
        return SCANS;
    }
}
