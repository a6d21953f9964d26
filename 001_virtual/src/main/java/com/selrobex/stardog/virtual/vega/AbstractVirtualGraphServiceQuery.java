package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.virtual.ExtendedVirtualGraph;

import org.openrdf.model.IRI;

/**
 * The body of a SERVICE &lt;virtual://name&gt; block, answered by the named virtual graph.
 */
public abstract class AbstractVirtualGraphServiceQuery implements ServiceQuery {

    private PlanNode mBody;

    /**
     * The graph and its service IRI are the subclass's to keep; only the body is held here.
     */
    public AbstractVirtualGraphServiceQuery(ExtendedVirtualGraph theGraph, IRI theServiceIri, PlanNode theBody) {
        mBody = theBody;
    }

    protected PlanNode body() {
        return mBody;
    }

    /**
     * Subclasses that keep anything derived from the body drop it here.
     */
    protected void setBody(PlanNode theBody) {
        mBody = theBody;
    }

    /**
     * Whether the node is the empty group, which gives exactly one solution binding nothing.
     */
    protected boolean isSingleton(PlanNode theJoinArg) {
        return theJoinArg instanceof ScopeNode && ((ScopeNode) theJoinArg).getSize() == 0;
    }

    /**
     * The solutions do not depend on the join argument; the host joins them with its own.
     */
    @Override
    public ServiceQuery replaceJoinArg(PlanNode theJoinArg) {
        return this;
    }
}
