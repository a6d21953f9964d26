// Stands in for the host RDF database server: a plan node over one argument node.
package com.selrobex.stardog.plan;

abstract class UnaryPlanNode extends PlanNode {

    UnaryPlanNode(PlanNode theArg) {
        super(theArg);
    }

    public PlanNode getArg() {
        return getChildren().get(0);
    }
}
