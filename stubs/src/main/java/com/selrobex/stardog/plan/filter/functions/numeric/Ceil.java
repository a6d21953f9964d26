// Stands in for the host RDF database server: the SPARQL CEIL function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Ceil extends MathFunction {

    public Ceil(Expression... theArgs) {
        super(theArgs);
    }
}
