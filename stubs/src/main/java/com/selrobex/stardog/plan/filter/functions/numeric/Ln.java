// Stands in for the host RDF database server: the numeric natural logarithm function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Ln extends MathFunction {
}
