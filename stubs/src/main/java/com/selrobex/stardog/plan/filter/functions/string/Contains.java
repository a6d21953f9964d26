// Stands in for the host RDF database server: the SPARQL CONTAINS function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class Contains extends StringFunction {

    public Contains(Expression... theArgs) {
        super(theArgs);
    }
}
