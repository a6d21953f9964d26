// Stands in for the host RDF database server: visitor of plan nodes; every visit falls back to defaultVisit.
package com.selrobex.stardog.plan;

public class BasePlanNodeVisitor {

    /**
     * Visits the node's children.
     */
    protected void defaultVisit(PlanNode theNode) {
        for (PlanNode aChild : theNode.getChildren()) {
            aChild.accept(this);
        }
    }

    public void visitJoin(JoinPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(ScanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(ScopeNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(ProjectionPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(GroupPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(UnionPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(BindPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(SlicePlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(DistinctPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(ReducedPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(FilterPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(OrderPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(HintNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(ValuesPlanNode theNode) {
        defaultVisit(theNode);
    }

    public void visit(PropertyPathPlanNode theNode) {
        defaultVisit(theNode);
    }
}
