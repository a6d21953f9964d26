// Stands in for the host RDF database server: the numeric square root function.
package com.selrobex.stardog.plan.filter.functions.numeric;

import com.selrobex.stardog.plan.filter.Expression;

public final class SQRT extends MathFunction {

    public SQRT(Expression... theArgs) {
        super(theArgs);
    }
}
