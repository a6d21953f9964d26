// Stands in for the host RDF database server: the SPARQL RAND function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Rand extends MathFunction {
}
