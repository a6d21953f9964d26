// Stands in for the host RDF database server: the SPARQL FLOOR function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Floor extends MathFunction {

    public Floor(Expression... theArgs) {
        super(theArgs);
    }
}
