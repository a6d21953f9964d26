// Stands in for the host RDF database server: the SPARQL CONCAT function.
package com.selrobex.stardog.plan.filter.functions.string;

public final class Concat extends StringFunction {
}
