// Stands in for the host RDF database server: one projected (source AS ?target), the target a variable id.
package com.selrobex.stardog.plan;

import com.selrobex.stardog.plan.filter.Expression;

public final class ProjectionElement {

    private final Expression mProjectionSource;

    private final int mProjectionTarget;

    public ProjectionElement(Expression theProjectionSource, int theProjectionTarget) {
        mProjectionSource = theProjectionSource;
        mProjectionTarget = theProjectionTarget;
    }

    public Expression getProjectionSource() {
        return mProjectionSource;
    }

    public int getProjectionTarget() {
        return mProjectionTarget;
    }
}
