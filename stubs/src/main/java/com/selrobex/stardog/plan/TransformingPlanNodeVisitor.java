// Stands in for the host RDF database server: a visitor that rewrites a plan into a new one.
package com.selrobex.stardog.plan;

import java.util.List;
import java.util.stream.Collectors;

public abstract class TransformingPlanNodeVisitor extends BasePlanNodeVisitor {

    private PlanNode mResult;

    /**
     * The plan rewritten by the visitor; the given plan is left as it is.
     */
    public static PlanNode transform(PlanNode theNode, TransformingPlanNodeVisitor theVisitor) {
        theNode.accept(theVisitor);
        return theVisitor.mResult;
    }

    /**
     * The node rebuilt over its rewritten children.
     */
    @Override
    protected void defaultVisit(PlanNode theNode) {
        List<PlanNode> aChildren = theNode.getChildren().stream()
                                          .map(aChild -> transform(aChild, this))
                                          .collect(Collectors.toList());
        setResult(theNode.copy(aChildren));
    }

    /**
     * Sets what the node being visited is rewritten to.
     */
    protected void setResult(PlanNode theNode) {
        mResult = theNode;
    }
}
