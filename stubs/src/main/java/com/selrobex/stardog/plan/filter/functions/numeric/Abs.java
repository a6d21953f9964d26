// Stands in for the host RDF database server: the SPARQL ABS function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Abs extends MathFunction {
}
