// Stands in for the host RDF database server: the SPARQL COALESCE form over its arguments.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.functions.AbstractFunction;

public final class Coalesce extends AbstractFunction {

    public Coalesce(Expression... theArgs) {
        super(theArgs);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
