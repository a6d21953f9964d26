// Stands in for the host RDF database server: base of the string functions; they visit as StringFunction.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.functions.AbstractFunction;

public abstract class StringFunction extends AbstractFunction {

    protected StringFunction(Expression... theArgs) {
        super(theArgs);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
