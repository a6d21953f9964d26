// Stands in for the host RDF database server: the union of the solutions of two nodes.
package com.selrobex.stardog.plan;

import java.util.List;

public final class UnionPlanNode extends BinaryPlanNode {

    public UnionPlanNode(PlanNode theLeft, PlanNode theRight) {
        super(theLeft, theRight);
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new UnionPlanNode(theChildren.get(0), theChildren.get(1));
    }
}
