// Stands in for the host RDF database server: the SPARQL LANG function.
package com.selrobex.stardog.plan.filter.functions.rdfterm;

import com.selrobex.stardog.plan.filter.Expression;

public final class Lang extends RDFTermFunction {

    public Lang(Expression... theArgs) {
        super(theArgs);
    }
}
