// Stands in for the host RDF database server: the SPARQL STR function.
package com.selrobex.stardog.plan.filter.functions.rdfterm;

public final class Str extends RDFTermFunction {
}
