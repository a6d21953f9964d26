// Stands in for the host RDF database server: the SPARQL LANGMATCHES function.
package com.selrobex.stardog.plan.filter.functions.string;

import com.selrobex.stardog.plan.filter.Expression;

public final class LangMatches extends StringFunction {

    public LangMatches(Expression... theArgs) {
        super(theArgs);
    }
}
