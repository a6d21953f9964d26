// Stands in for the host RDF database server: the SPARQL CEIL function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Ceil extends MathFunction {
}
