// Stands in for the host RDF database server: the numeric power function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Pow extends MathFunction {

    public Pow(Expression... theArgs) {
        super(theArgs);
    }
}
