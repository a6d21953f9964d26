// Stands in for the host RDF database server: the SPARQL YEAR function.
package com.selrobex.stardog.plan.filter.functions.datetime;

public final class Year extends DateTimeFunction {
}
