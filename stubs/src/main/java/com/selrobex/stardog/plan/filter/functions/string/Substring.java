// Stands in for the host RDF database server: the SPARQL SUBSTR function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class Substring extends StringFunction {

    public Substring(Expression... theArgs) {
        super(theArgs);
    }
}
