// Stands in for the host RDF database server: the SPARQL UCASE function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class UpperCase extends StringFunction {
}
