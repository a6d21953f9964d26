// Stands in for the host RDF database server: a plan node over a left and a right node.
package com.selrobex.stardog.plan;

abstract class BinaryPlanNode extends PlanNode {

    BinaryPlanNode(PlanNode theLeft, PlanNode theRight) {
        super(theLeft, theRight);
    }

    public PlanNode getLeft() {
        return getChildren().get(0);
    }

    public PlanNode getRight() {
        return getChildren().get(1);
    }
}
