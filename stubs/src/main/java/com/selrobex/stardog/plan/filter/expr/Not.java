// Stands in for the host RDF database server: the negation of one expression.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;

public final class Not extends UnaryExpression {

    public Not(Expression theArg) {
        super("!", theArg);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
