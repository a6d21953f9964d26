// Stands in for the host RDF database server: base of the date and time functions; they visit as DateTimeFunction.
package com.selrobex.stardog.plan.filter.functions.datetime;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.functions.AbstractFunction;

public abstract class DateTimeFunction extends AbstractFunction {

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
