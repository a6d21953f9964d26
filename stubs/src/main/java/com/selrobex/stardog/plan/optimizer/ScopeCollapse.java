// Stands in for the host RDF database server: folds scans into scope nodes, one per basic graph pattern.
package com.selrobex.stardog.plan.optimizer;

import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

public final class ScopeCollapse extends TransformingPlanNodeVisitor {

    private ScopeCollapse() {
    }

    /**
     * The plan with every scan inside a scope node, and nested scopes merged into the scope above them.
     */
    public static PlanNode collapse(PlanNode theNode) {
        return transform(theNode, new ScopeCollapse());
    }

    @Override
    public void visit(ScanNode theNode) {
        setResult(merge(ImmutableList.of(theNode)));
    }

    @Override
    public void visit(ScopeNode theNode) {
        setResult(merge(Iterables.concat(theNode.getScans(),
                                         Iterables.transform(theNode.getJoined(), aJoined -> transform(aJoined, this)))));
    }

    private static ScopeNode merge(Iterable<? extends PlanNode> theParts) {
        List<ScanNode> aScans = new ArrayList<>();
        List<PlanNode> aJoined = new ArrayList<>();
        for (PlanNode aPart : theParts) {
            if (aPart instanceof ScopeNode) {
                aScans.addAll(((ScopeNode) aPart).getScans());
                aJoined.addAll(((ScopeNode) aPart).getJoined());
            }
            else if (aPart instanceof ScanNode) {
                aScans.add((ScanNode) aPart);
            }
            else {
                aJoined.add(aPart);
            }
        }
        return new ScopeNode(aScans, aJoined);
    }
}
