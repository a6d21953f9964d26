// Stands in for the host RDF database server: the SPARQL STRENDS function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class EndsWith extends StringFunction {

    public EndsWith(Expression... theArgs) {
        super(theArgs);
    }
}
