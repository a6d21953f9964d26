// Stands in for the host RDF database server: the argument's solutions for which the constraint holds.
package com.selrobex.stardog.plan;

import com.selrobex.stardog.plan.filter.Expression;

import java.util.List;

public final class FilterPlanNode extends UnaryPlanNode {

    private final Expression mConstraint;

    public FilterPlanNode(PlanNode theArg, Expression theConstraint) {
        super(theArg);
        mConstraint = theConstraint;
    }

    public Expression getConstraint() {
        return mConstraint;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new FilterPlanNode(theChildren.get(0), mConstraint);
    }
}
