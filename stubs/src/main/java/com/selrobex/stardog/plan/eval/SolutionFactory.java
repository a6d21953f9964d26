// Stands in for the host RDF database server: makes empty solutions over the variables it is given.
package com.selrobex.stardog.plan.eval;

import com.selrobex.stardog.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public final class SolutionFactory {

    private final List<Integer> mVars;

    SolutionFactory() {
        this(ImmutableList.of());
    }

    private SolutionFactory(List<Integer> theVars) {
        mVars = theVars;
    }

    /**
     * A factory of solutions over these variable ids.
     */
    public SolutionFactory variables(Collection<Integer> theVars) {
        return new SolutionFactory(ImmutableList.copyOf(theVars));
    }

    public Solution newSolution() {
        return new Solution(mVars);
    }
}
