// Stands in for the host RDF database server: the logical AND of two expressions.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;

public final class And extends BinaryExpression {

    public And(Expression theFirstArg, Expression theSecondArg) {
        super("&&", theFirstArg, theSecondArg);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
