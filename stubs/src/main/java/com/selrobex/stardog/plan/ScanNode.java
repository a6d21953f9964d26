// Stands in for the host RDF database server: a triple pattern matched against the data.
package com.selrobex.stardog.plan;

import java.util.List;

public final class ScanNode extends PlanNode {

    private final QueryTerm mSubject;

    private final QueryTerm mPredicate;

    private final QueryTerm mObject;

    public ScanNode(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject) {
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
    }

    public QueryTerm getSubject() {
        return mSubject;
    }

    public QueryTerm getPredicate() {
        return mPredicate;
    }

    public QueryTerm getObject() {
        return mObject;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return this;
    }

    @Override
    public String toString() {
        return "Scan(" + mSubject + " " + mPredicate + " " + mObject + ")";
    }
}
