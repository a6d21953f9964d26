// Stands in for the host RDF database server: the SPARQL STRLEN function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class StrLen extends StringFunction {
}
