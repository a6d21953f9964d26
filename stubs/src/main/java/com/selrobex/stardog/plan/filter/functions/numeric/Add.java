// Stands in for the host RDF database server: the numeric addition function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Add extends MathFunction {

    public Add(Expression... theArgs) {
        super(theArgs);
    }
}
