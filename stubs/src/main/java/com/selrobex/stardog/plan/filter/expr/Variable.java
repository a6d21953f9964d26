// Stands in for the host RDF database server: a query variable, named by its integer id.
package com.selrobex.stardog.plan.filter.expr;

import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;

import org.openrdf.model.Value;

public final class Variable implements Expression, QueryTerm, Comparable<Variable> {

    private final int mName;

    /**
     * Use Expressions.variable, which gives one instance per name.
     */
    public Variable(int theName) {
        mName = theName;
    }

    @Override
    public int getName() {
        return mName;
    }

    @Override
    public boolean isVariable() {
        return true;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * A variable has no value of its own.
     */
    @Override
    public Value getValue() {
        return null;
    }

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public int compareTo(Variable theOther) {
        return Integer.compare(mName, theOther.mName);
    }

    @Override
    public boolean equals(Object theObj) {
        return theObj instanceof Variable && ((Variable) theObj).mName == mName;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(mName);
    }

    @Override
    public String toString() {
        return "?" + mName;
    }
}
