// Stands in for the host RDF database server: the SPARQL STRENDS function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class EndsWith extends StringFunction {
}
