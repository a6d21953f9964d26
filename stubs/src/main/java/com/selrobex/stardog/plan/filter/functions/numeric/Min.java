// Stands in for the host RDF database server: the numeric minimum function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Min extends MathFunction {
}
