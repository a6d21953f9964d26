// Stands in for the host RDF database server: the numeric maximum function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Max extends MathFunction {
}
