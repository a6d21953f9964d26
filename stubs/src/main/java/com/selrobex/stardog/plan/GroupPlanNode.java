// Stands in for the host RDF database server: the argument's solutions grouped, with aggregates (variable id to aggregate).
package com.selrobex.stardog.plan;

import com.selrobex.stardog.plan.aggregates.Aggregate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

public final class GroupPlanNode extends UnaryPlanNode {

    private final ImmutableSet<Integer> mGroupVars;

    private final ImmutableMap<Integer, Aggregate> mAggregates;

    public GroupPlanNode(PlanNode theArg, ImmutableSet<Integer> theGroupVars, ImmutableMap<Integer, Aggregate> theAggregates) {
        super(theArg);
        mGroupVars = theGroupVars;
        mAggregates = theAggregates;
    }

    public ImmutableSet<Integer> getGroupVars() {
        return mGroupVars;
    }

    public ImmutableMap<Integer, Aggregate> getAggregates() {
        return mAggregates;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new GroupPlanNode(theChildren.get(0), mGroupVars, mAggregates);
    }
}
