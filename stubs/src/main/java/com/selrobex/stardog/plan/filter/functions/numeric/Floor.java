// Stands in for the host RDF database server: the SPARQL FLOOR function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Floor extends MathFunction {
}
