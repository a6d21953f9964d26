// Stands in for the host RDF database server: the test that an expression equals one in a list.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class In implements Expression {

    private final Expression mExpr;

    private final List<Expression> mExprList;

    public In(Expression theExpr, List<Expression> theExprList) {
        mExpr = theExpr;
        mExprList = ImmutableList.copyOf(theExprList);
    }

    public Expression getExpr() {
        return mExpr;
    }

    public List<Expression> getExprList() {
        return mExprList;
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return mExpr + " IN " + mExprList;
    }
}
