// Stands in for the host RDF database server: the SPARQL STR function.
package com.selrobex.stardog.plan.filter.functions.rdfterm;

import com.selrobex.stardog.plan.filter.Expression;

public final class Str extends RDFTermFunction {

    public Str(Expression... theArgs) {
        super(theArgs);
    }
}
