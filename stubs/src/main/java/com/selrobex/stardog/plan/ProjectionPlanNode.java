// Stands in for the host RDF database server: the argument's solutions projected (SELECT list).
package com.selrobex.stardog.plan;

import java.util.List;

public final class ProjectionPlanNode extends UnaryPlanNode {

    private final Projection mProjection;

    public ProjectionPlanNode(PlanNode theArg, Projection theProjection) {
        super(theArg);
        mProjection = theProjection;
    }

    public Projection getProjection() {
        return mProjection;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new ProjectionPlanNode(theChildren.get(0), mProjection);
    }
}
