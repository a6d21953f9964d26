// Stands in for the host RDF database server: one projection list, each element (source AS ?target).
package com.selrobex.stardog.plan;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

public final class ProjectionExpression implements Iterable<ProjectionElement> {

    private final List<ProjectionElement> mElements;

    public ProjectionExpression(ProjectionElement... theElements) {
        mElements = ImmutableList.copyOf(theElements);
    }

    @Override
    public Iterator<ProjectionElement> iterator() {
        return mElements.iterator();
    }
}
