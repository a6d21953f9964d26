// Stands in for the host RDF database server: inline solutions (VALUES), one Bindings per row.
package com.selrobex.stardog.plan;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;

public final class ValuesPlanNode extends PlanNode {

    /**
     * One row: variable id to value; a variable without a value is UNDEF.
     */
    public static final class Bindings {

        private final Map<Integer, Value> mValues;

        public Bindings(Map<Integer, Value> theValues) {
            mValues = new HashMap<>(theValues);
        }

        public Value get(int theVar) {
            return mValues.get(theVar);
        }
    }

    private final List<Integer> mVars;

    private final ImmutableList<Bindings> mBindings;

    public ValuesPlanNode(List<Integer> theVars, List<Bindings> theBindings) {
        mVars = ImmutableList.copyOf(theVars);
        mBindings = ImmutableList.copyOf(theBindings);
    }

    public Iterable<Integer> getVars() {
        return mVars;
    }

    public ImmutableList<Bindings> getBindings() {
        return mBindings;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return this;
    }
}
