// Stands in for the host RDF database server: the SPARQL CONTAINS function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class Contains extends StringFunction {
}
