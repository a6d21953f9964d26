// Stands in for the host RDF database server: the SPARQL CONCAT function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class Concat extends StringFunction {

    public Concat(Expression... theArgs) {
        super(theArgs);
    }
}
