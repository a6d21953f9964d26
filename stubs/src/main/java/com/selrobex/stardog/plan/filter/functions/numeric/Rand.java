// Stands in for the host RDF database server: the SPARQL RAND function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Rand extends MathFunction {

    public Rand(Expression... theArgs) {
        super(theArgs);
    }
}
