// Stands in for the host RDF database server: the SPARQL LCASE function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class LowerCase extends StringFunction {
}
