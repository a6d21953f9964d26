// Stands in for the host RDF database server: the numeric modulo function.
package com.selrobex.stardog.plan.filter.functions.numeric;

public final class Mod extends MathFunction {
}
