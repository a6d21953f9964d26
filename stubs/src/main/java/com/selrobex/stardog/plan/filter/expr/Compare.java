// Stands in for the host RDF database server: a comparison of two expressions.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;

public final class Compare extends BinaryExpression {

    public enum Op {
        EQ("="), NE("!="), LT("<"), LTE("<="), GT(">"), GTE(">=");

        private final String mSymbol;

        Op(String theSymbol) {
            mSymbol = theSymbol;
        }
    }

    private final Op mOp;

    public Compare(Op theOp, Expression theFirstArg, Expression theSecondArg) {
        super(theOp.mSymbol, theFirstArg, theSecondArg);
        mOp = theOp;
    }

    public Op getOp() {
        return mOp;
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
