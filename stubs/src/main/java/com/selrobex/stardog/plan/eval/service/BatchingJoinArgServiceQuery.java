// Stands in for the host RDF database server: a service query joined with a node that gives many solutions.
package com.selrobex.stardog.plan.eval.service;

import com.selrobex.stardog.index.statistics.Cardinality;
import com.selrobex.stardog.plan.Costs;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;

/**
 * Evaluates the wrapped query whole, once; the caller joins its solutions with the join argument's.
 */
public final class BatchingJoinArgServiceQuery implements ServiceQuery {

    private final ServiceQuery mQuery;

    public BatchingJoinArgServiceQuery(ServiceQuery theQuery, PlanNode theJoinArg) {
        mQuery = theQuery;
    }

    @Override
    public SolutionIterator<Solution> evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        return mQuery.evaluate(theContext, theArg, theVarInfo);
    }

    @Override
    public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
        return mQuery.estimateCardinality(theCostingContext);
    }

    @Override
    public String explain(PlanVarInfo theVarInfo) {
        return "BatchingJoinArg " + mQuery.explain(theVarInfo);
    }

    @Override
    public ServiceQuery replaceJoinArg(PlanNode theJoinArg) {
        return mQuery.replaceJoinArg(theJoinArg);
    }
}
