// Stands in for the host RDF database server: the numeric multiplication function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Multiply extends MathFunction {

    public Multiply(Expression... theArgs) {
        super(theArgs);
    }
}
