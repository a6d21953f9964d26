// Stands in for the host RDF database server: the numeric natural logarithm function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Ln extends MathFunction {

    public Ln(Expression... theArgs) {
        super(theArgs);
    }
}
