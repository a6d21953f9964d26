// Stands in for the host RDF database server: factory of plan expressions.
package com.selrobex.stardog.plan.filter;

import com.selrobex.stardog.plan.filter.expr.Variable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Expressions {

    private static final Map<Integer, Variable> VARIABLES = new ConcurrentHashMap<>();

    /**
     * The argument of COUNT(*).
     */
    public static final Expression STAR = new Expression() {
        @Override
        public void accept(BaseExpressionVisitor theVisitor) {
            theVisitor.defaultVisit(this);
        }

        @Override
        public String toString() {
            return "*";
        }
    };

    private Expressions() {
    }

    /**
     * Returns the one variable with this id, so variables of the same name are also the same object.
     */
    public static Variable variable(int theName) {
        return VARIABLES.computeIfAbsent(theName, Variable::new);
    }
}
