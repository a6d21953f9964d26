// Stands in for the host RDF database server: the numeric unary plus function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class UnaryPlus extends MathFunction {

    public UnaryPlus(Expression... theArgs) {
        super(theArgs);
    }
}
