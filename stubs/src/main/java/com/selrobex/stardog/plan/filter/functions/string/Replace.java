// Stands in for the host RDF database server: the SPARQL REPLACE function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class Replace extends StringFunction {
}
