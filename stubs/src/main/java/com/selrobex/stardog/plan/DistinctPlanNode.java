// Stands in for the host RDF database server: the argument's solutions without duplicates (DISTINCT).
package com.selrobex.stardog.plan;

import java.util.List;

public final class DistinctPlanNode extends UnaryPlanNode {

    public DistinctPlanNode(PlanNode theArg) {
        super(theArg);
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new DistinctPlanNode(theChildren.get(0));
    }
}
