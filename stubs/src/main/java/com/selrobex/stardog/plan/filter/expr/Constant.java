// Stands in for the host RDF database server: an RDF value used as an expression or a query term.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;

import org.openrdf.model.Value;

public final class Constant implements Expression, QueryTerm {

    private final Value mValue;

    public Constant(Value theValue) {
        mValue = theValue;
    }

    @Override
    public Value getValue() {
        return mValue;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Only variables have a name.
     */
    @Override
    public int getName() {
        throw new UnsupportedOperationException("A constant has no variable name: " + this);
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public boolean equals(Object theObj) {
        return theObj instanceof Constant && ((Constant) theObj).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue.toString();
    }
}
