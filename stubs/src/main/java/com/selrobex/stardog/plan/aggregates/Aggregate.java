// Stands in for the host RDF database server: an aggregate of a GROUP BY, e.g. COUNT(DISTINCT ?x) or COUNT(*).
package com.selrobex.stardog.plan.aggregates;

import com.selrobex.stardog.plan.filter.Expression;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

public final class Aggregate {

    private final String mName;

    private final boolean mDistinct;

    private final List<Expression> mArgs;

    /**
     * COUNT(*) takes the one argument Expressions.STAR.
     */
    public Aggregate(String theName, boolean theDistinct, Expression... theArgs) {
        mName = theName.toUpperCase();
        mDistinct = theDistinct;
        mArgs = ImmutableList.copyOf(theArgs);
    }

    public String getName() {
        return mName;
    }

    public boolean isDistinct() {
        return mDistinct;
    }

    public List<Expression> getArgs() {
        return mArgs;
    }

    @Override
    public String toString() {
        return mArgs.stream().map(String::valueOf)
                    .collect(Collectors.joining(", ", mName + (mDistinct ? "(DISTINCT " : "("), ")"));
    }
}
