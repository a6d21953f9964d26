// Stands in for the host RDF database server: the numeric unary minus function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class UnaryMinus extends MathFunction {

    public UnaryMinus(Expression... theArgs) {
        super(theArgs);
    }
}
