// Stands in for the host RDF database server: the SPARQL YEAR function.
package com.selrobex.stardog.plan.filter.functions.datetime;

import com.selrobex.stardog.plan.filter.Expression;

public final class Year extends DateTimeFunction {

    public Year(Expression... theArgs) {
        super(theArgs);
    }
}
