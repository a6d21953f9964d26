// Stands in for the host RDF database server: the SPARQL UCASE function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class UpperCase extends StringFunction {

    public UpperCase(Expression... theArgs) {
        super(theArgs);
    }
}
