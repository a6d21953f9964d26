// Stands in for the host RDF database server: the numeric unary plus function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class UnaryPlus extends MathFunction {
}
