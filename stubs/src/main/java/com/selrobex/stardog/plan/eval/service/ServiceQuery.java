// Stands in for the host RDF database server: the body of a SERVICE block as the service plans and evaluates it.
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

public interface ServiceQuery {

    /**
     * The body's solutions; theArg is the operator the service joins with, if any.
     */
    SolutionIterator<Solution> evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException;

    Cardinality estimateCardinality(Costs.CostingContext theCostingContext);

    String explain(PlanVarInfo theVarInfo);

    /**
     * This query as it runs when joined with the given node.
     */
    ServiceQuery replaceJoinArg(PlanNode theJoinArg);
}
