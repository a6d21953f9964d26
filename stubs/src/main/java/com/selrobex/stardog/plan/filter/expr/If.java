// Stands in for the host RDF database server: the SPARQL IF form over its arguments.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.functions.AbstractFunction;

public final class If extends AbstractFunction {

    public If(Expression theCondition, Expression theThen, Expression theElse) {
        super(theCondition, theThen, theElse);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
