// Stands in for the host RDF database server: the numeric power function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Pow extends MathFunction {
}
