// Stands in for the host RDF database server: the numeric logarithm function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Log extends MathFunction {
}
