// Stands in for the host RDF database server: the SPARQL STRSTARTS function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class StartsWith extends StringFunction {

    public StartsWith(Expression... theArgs) {
        super(theArgs);
    }
}
