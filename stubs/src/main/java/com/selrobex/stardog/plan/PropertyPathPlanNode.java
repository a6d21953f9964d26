// Stands in for the host RDF database server: a property path from a start to an end term, the path a plan over them.
package com.selrobex.stardog.plan;

import java.util.List;

public final class PropertyPathPlanNode extends PlanNode {

    private final QueryTerm mPathStart;

    private final QueryTerm mPathEnd;

    private final long mMinLength;

    /**
     * theMinLength is 0 for p*, 1 for p+.
     */
    public PropertyPathPlanNode(PlanNode thePath, QueryTerm thePathStart, QueryTerm thePathEnd, long theMinLength) {
        super(thePath);
        mPathStart = thePathStart;
        mPathEnd = thePathEnd;
        mMinLength = theMinLength;
    }

    public PlanNode getPath() {
        return getChildren().get(0);
    }

    public QueryTerm getPathStart() {
        return mPathStart;
    }

    public QueryTerm getPathEnd() {
        return mPathEnd;
    }

    public long getMinLength() {
        return mMinLength;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new PropertyPathPlanNode(theChildren.get(0), mPathStart, mPathEnd, mMinLength);
    }
}
