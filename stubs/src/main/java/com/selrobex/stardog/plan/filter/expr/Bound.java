// Stands in for the host RDF database server: the test that a variable is bound.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;

public final class Bound extends UnaryExpression {

    public Bound(Expression theArg) {
        super("BOUND", theArg);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
