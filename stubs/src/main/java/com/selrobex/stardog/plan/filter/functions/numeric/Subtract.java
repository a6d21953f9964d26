// Stands in for the host RDF database server: the numeric subtraction function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Subtract extends MathFunction {
}
