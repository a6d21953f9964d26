// Stands in for the host RDF database server: query hints that apply to the argument's subtree.
package com.selrobex.stardog.plan;

import java.util.List;
import java.util.Properties;

public final class HintNode extends UnaryPlanNode {

    private final Properties mHints;

    public HintNode(PlanNode theArg, Properties theHints) {
        super(theArg);
        mHints = theHints;
    }

    public Properties hints() {
        return mHints;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new HintNode(theChildren.get(0), mHints);
    }
}
