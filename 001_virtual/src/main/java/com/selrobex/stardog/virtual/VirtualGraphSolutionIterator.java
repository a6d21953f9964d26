/*
 * Produces solutions that bind the three select-all variables from each SQL row. The ids come from
 * the shared generator triples, and a zero id in any position drops that triple for the row. One
 * mutable Solution is filled and returned each time, so a caller holding an earlier result sees it
 * overwritten by the next call.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.stardog.plan.SortType;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.google.common.primitives.Ints;

import java.sql.ResultSet;
import java.sql.SQLException;

final class VirtualGraphSolutionIterator extends VirtualGraphIterator<Solution> implements SolutionIterator<Solution> {
    private final Solution mSoln;
    private final int[] mVars;
    VirtualGraphSolutionIterator(ExecutionContext theContext, int[] theSelectAllVars, ExtendedVirtualGraph theGraph) throws Exception {
        super(theContext.getMappings(), theGraph);
        mVars = theSelectAllVars;
        mSoln = theContext.getSolutionFactory().variables(Ints.asList(theSelectAllVars)).newSolution();
    }

    @Override
    protected Solution computeValue(ResultSet theResultSet, ValueGenerator[] theGens) throws SQLException {

        // Stops at the first 0 id; slots already set may hold this row's ids, but null means
        // nothing is emitted.
        for (int i = 0; i < 3; i++) {
            long aValue = theGens[i].generate(theResultSet);
            if (aValue == 0) {
                return null;
            }
            mSoln.set(mVars[i], aValue);
        }

        return mSoln;
    }

    public SortType getSortType() {
        return SortType.UNSORTED;
    }
}
