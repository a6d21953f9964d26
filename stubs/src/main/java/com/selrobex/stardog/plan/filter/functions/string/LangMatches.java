// Stands in for the host RDF database server: the SPARQL LANGMATCHES function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class LangMatches extends StringFunction {
}
