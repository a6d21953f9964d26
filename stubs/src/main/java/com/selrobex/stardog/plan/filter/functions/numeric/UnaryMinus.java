// Stands in for the host RDF database server: the numeric unary minus function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class UnaryMinus extends MathFunction {
}
