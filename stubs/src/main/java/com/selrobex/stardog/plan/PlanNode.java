// Stands in for the host RDF database server: a node of a query plan, over its child nodes.
package com.selrobex.stardog.plan;

import com.selrobex.stardog.index.statistics.Cardinality;
import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class PlanNode {

    private final List<PlanNode> mChildren;

    PlanNode(PlanNode... theChildren) {
        mChildren = ImmutableList.copyOf(theChildren);
    }

    /**
     * Calls the visitor's overload for this node's kind.
     */
    public abstract void accept(BasePlanNodeVisitor theVisitor);

    /**
     * This node's kind and settings over other children, given in the order of getChildren.
     */
    abstract PlanNode copy(List<PlanNode> theChildren);

    public List<PlanNode> getChildren() {
        return mChildren;
    }

    /**
     * The planner's estimate of this node's solution count; without a planner here, it is unknown.
     */
    public Cardinality getCardinality() {
        return Cardinality.UNKNOWN;
    }
}
