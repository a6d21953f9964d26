// Stands in for the host RDF database server: base of the numeric functions; they visit as MathFunction.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.functions.AbstractFunction;

public abstract class MathFunction extends AbstractFunction {

    protected MathFunction(Expression... theArgs) {
        super(theArgs);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
