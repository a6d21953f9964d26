// Stands in for the host RDF database server: rewrites a plan with chosen constants of its scans replaced by variables.
package com.selrobex.stardog.plan.util;

import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.TransformingPlanNodeVisitor;
import com.selrobex.stardog.plan.filter.expr.Variable;

import java.util.HashMap;
import java.util.Map;

import org.openrdf.model.Value;

public final class PlanNodeVarReplacer extends TransformingPlanNodeVisitor {

    private final Map<Value, Variable> mReplacements = new HashMap<>();

    private PlanNodeVarReplacer() {
    }

    public static PlanNodeVarReplacer create() {
        return new PlanNodeVarReplacer();
    }

    /**
     * Replaces every occurrence of the constant by the variable.
     */
    public PlanNodeVarReplacer constant(Value theValue, Variable theVar) {
        mReplacements.put(theValue, theVar);
        return this;
    }

    @Override
    public void visit(ScanNode theNode) {
        setResult(new ScanNode(replace(theNode.getSubject()), replace(theNode.getPredicate()), replace(theNode.getObject())));
    }

    private QueryTerm replace(QueryTerm theTerm) {
        return theTerm.isConstant() && mReplacements.containsKey(theTerm.getValue())
               ? mReplacements.get(theTerm.getValue())
               : theTerm;
    }
}
