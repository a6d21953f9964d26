// Stands in for the host RDF database server: the SPARQL REPLACE function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class Replace extends StringFunction {

    public Replace(Expression... theArgs) {
        super(theArgs);
    }
}
