// Stands in for the host RDF database server: the SPARQL LCASE function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class LowerCase extends StringFunction {

    public LowerCase(Expression... theArgs) {
        super(theArgs);
    }
}
