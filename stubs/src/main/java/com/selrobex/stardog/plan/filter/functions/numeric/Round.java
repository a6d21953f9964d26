// Stands in for the host RDF database server: the SPARQL ROUND function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Round extends MathFunction {

    public Round(Expression... theArgs) {
        super(theArgs);
    }
}
