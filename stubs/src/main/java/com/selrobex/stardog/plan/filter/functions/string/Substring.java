// Stands in for the host RDF database server: the SPARQL SUBSTR function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class Substring extends StringFunction {
}
