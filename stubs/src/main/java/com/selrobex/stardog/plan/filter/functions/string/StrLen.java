// Stands in for the host RDF database server: the SPARQL STRLEN function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class StrLen extends StringFunction {

    public StrLen(Expression... theArgs) {
        super(theArgs);
    }
}
