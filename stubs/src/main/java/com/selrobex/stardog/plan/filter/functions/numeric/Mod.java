// Stands in for the host RDF database server: the numeric modulo function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Mod extends MathFunction {

    public Mod(Expression... theArgs) {
        super(theArgs);
    }
}
