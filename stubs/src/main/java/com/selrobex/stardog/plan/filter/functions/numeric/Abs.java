// Stands in for the host RDF database server: the SPARQL ABS function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Abs extends MathFunction {

    public Abs(Expression... theArgs) {
        super(theArgs);
    }
}
