// Stands in for the host RDF database server: the numeric subtraction function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Subtract extends MathFunction {

    public Subtract(Expression... theArgs) {
        super(theArgs);
    }
}
