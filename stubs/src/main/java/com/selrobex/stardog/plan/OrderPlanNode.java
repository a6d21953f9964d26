// Stands in for the host RDF database server: the argument's solutions sorted (ORDER BY).
package com.selrobex.stardog.plan;

import com.selrobex.stardog.plan.filter.Expression;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class OrderPlanNode extends UnaryPlanNode {

    /**
     * One sort key.
     */
    public static final class OrderBy {

        private final Expression mExpression;

        private final boolean mAscending;

        public OrderBy(Expression theExpression, boolean theAscending) {
            mExpression = theExpression;
            mAscending = theAscending;
        }

        public Expression getExpression() {
            return mExpression;
        }

        public boolean isAscending() {
            return mAscending;
        }
    }

    private final List<OrderBy> mOrder;

    public OrderPlanNode(PlanNode theArg, List<OrderBy> theOrder) {
        super(theArg);
        mOrder = ImmutableList.copyOf(theOrder);
    }

    public List<OrderBy> getOrder() {
        return mOrder;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new OrderPlanNode(theChildren.get(0), mOrder);
    }
}
