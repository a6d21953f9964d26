// Stands in for the host RDF database server: the numeric division function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Divide extends MathFunction {

    public Divide(Expression... theArgs) {
        super(theArgs);
    }
}
