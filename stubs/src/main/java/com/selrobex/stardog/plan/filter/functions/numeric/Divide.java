// Stands in for the host RDF database server: the numeric division function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Divide extends MathFunction {
}
