// Stands in for the host RDF database server: the numeric logarithm function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Log extends MathFunction {

    public Log(Expression... theArgs) {
        super(theArgs);
    }
}
