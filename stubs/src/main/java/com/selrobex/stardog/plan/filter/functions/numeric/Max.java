// Stands in for the host RDF database server: the numeric maximum function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Max extends MathFunction {

    public Max(Expression... theArgs) {
        super(theArgs);
    }
}
