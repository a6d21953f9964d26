// Stands in for the host RDF database server: the two operands shared by Compare, And and Or.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.Expression;

abstract class BinaryExpression implements Expression {

    private final Expression mFirstArg;

    private final Expression mSecondArg;

    private final String mOperator;

    BinaryExpression(String theOperator, Expression theFirstArg, Expression theSecondArg) {
        mOperator = theOperator;
        mFirstArg = theFirstArg;
        mSecondArg = theSecondArg;
    }

    public Expression getFirstArg() {
        return mFirstArg;
    }

    public Expression getSecondArg() {
        return mSecondArg;
    }

    @Override
    public String toString() {
        return "(" + mFirstArg + " " + mOperator + " " + mSecondArg + ")";
    }
}
