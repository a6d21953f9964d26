// Stands in for the host RDF database server: the numeric minimum function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class Min extends MathFunction {

    public Min(Expression... theArgs) {
        super(theArgs);
    }
}
