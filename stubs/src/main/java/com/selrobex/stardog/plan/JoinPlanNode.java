// Stands in for the host RDF database server: the left outer join of two nodes (OPTIONAL); inner joins are scope nodes.
package com.selrobex.stardog.plan;

import java.util.List;

public final class JoinPlanNode extends BinaryPlanNode {

    public enum OuterType {
        LEFT;

        public boolean isLeftOuter() {
            return this == LEFT;
        }
    }

    private final OuterType mOuterType;

    public JoinPlanNode(PlanNode theLeft, PlanNode theRight, OuterType theOuterType) {
        super(theLeft, theRight);
        mOuterType = theOuterType;
    }

    public OuterType getOuterType() {
        return mOuterType;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visitJoin(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new JoinPlanNode(theChildren.get(0), theChildren.get(1), mOuterType);
    }
}
