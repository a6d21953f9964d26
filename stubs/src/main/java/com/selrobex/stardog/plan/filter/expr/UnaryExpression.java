// Stands in for the host RDF database server: the one operand shared by Not and Bound.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.Expression;

abstract class UnaryExpression implements Expression {

    private final Expression mArg;

    private final String mOperator;

    UnaryExpression(String theOperator, Expression theArg) {
        mOperator = theOperator;
        mArg = theArg;
    }

    public Expression getArg() {
        return mArg;
    }

    @Override
    public String toString() {
        return mOperator + "(" + mArg + ")";
    }
}
