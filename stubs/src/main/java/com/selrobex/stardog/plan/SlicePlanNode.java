// Stands in for the host RDF database server: a window of the argument's solutions (LIMIT and OFFSET).
package com.selrobex.stardog.plan;

import java.util.List;

public final class SlicePlanNode extends UnaryPlanNode {

    private final long mLimit;

    private final long mOffset;

    public SlicePlanNode(PlanNode theArg, long theLimit, long theOffset) {
        super(theArg);
        mLimit = theLimit;
        mOffset = theOffset;
    }

    public long getLimit() {
        return mLimit;
    }

    public long getOffset() {
        return mOffset;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new SlicePlanNode(theChildren.get(0), mLimit, mOffset);
    }
}
