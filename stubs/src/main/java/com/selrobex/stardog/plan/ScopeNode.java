// Stands in for the host RDF database server: a basic graph pattern, its scans joined with other nodes.
package com.selrobex.stardog.plan;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public final class ScopeNode extends PlanNode {

    private final List<ScanNode> mScans;

    private final List<PlanNode> mJoined;

    public ScopeNode(Iterable<ScanNode> theScans, Iterable<? extends PlanNode> theJoined) {
        super(Iterables.toArray(Iterables.concat(theScans, theJoined), PlanNode.class));
        mScans = ImmutableList.copyOf(theScans);
        mJoined = ImmutableList.copyOf(theJoined);
    }

    public List<ScanNode> getScans() {
        return mScans;
    }

    public List<PlanNode> getJoined() {
        return mJoined;
    }

    /**
     * The number of scans and joined nodes.
     */
    public int getSize() {
        return getChildren().size();
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        List<PlanNode> aScans = theChildren.subList(0, mScans.size());
        return new ScopeNode(Iterables.transform(aScans, ScanNode.class::cast),
                             theChildren.subList(mScans.size(), theChildren.size()));
    }
}
