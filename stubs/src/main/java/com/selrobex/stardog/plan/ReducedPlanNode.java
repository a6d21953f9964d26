// Stands in for the host RDF database server: the argument's solutions, duplicates allowed to be dropped (REDUCED).
package com.selrobex.stardog.plan;

import java.util.List;

public final class ReducedPlanNode extends UnaryPlanNode {

    public ReducedPlanNode(PlanNode theArg) {
        super(theArg);
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new ReducedPlanNode(theChildren.get(0));
    }
}
