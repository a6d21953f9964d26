// Stands in for the host RDF database server: the SPARQL ROUND function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Round extends MathFunction {
}
