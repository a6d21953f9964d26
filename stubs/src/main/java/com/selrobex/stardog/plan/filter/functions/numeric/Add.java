// Stands in for the host RDF database server: the numeric addition function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Add extends MathFunction {
}
