// Stands in for the host RDF database server: the SPARQL STRSTARTS function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class StartsWith extends StringFunction {
}
