// Stands in for the host RDF database server: the projection lists of a SELECT; more than one is multiplexed.
package com.selrobex.stardog.plan;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

public final class Projection implements Iterable<ProjectionExpression> {

    private final List<ProjectionExpression> mExpressions;

    public Projection(ProjectionExpression... theExpressions) {
        mExpressions = ImmutableList.copyOf(theExpressions);
    }

    public boolean isMultiplexed() {
        return mExpressions.size() > 1;
    }

    @Override
    public Iterator<ProjectionExpression> iterator() {
        return mExpressions.iterator();
    }
}
