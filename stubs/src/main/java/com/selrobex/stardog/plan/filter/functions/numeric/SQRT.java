// Stands in for the host RDF database server: the numeric square root function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class SQRT extends MathFunction {
}
