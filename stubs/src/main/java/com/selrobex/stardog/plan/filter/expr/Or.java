// Stands in for the host RDF database server: the logical OR of two expressions.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;

public final class Or extends BinaryExpression {

    public Or(Expression theFirstArg, Expression theSecondArg) {
        super("||", theFirstArg, theSecondArg);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
