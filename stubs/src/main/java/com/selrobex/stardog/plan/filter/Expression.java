// Stands in for the host RDF database server: a filter or projection expression of a query plan.
package com.selrobex.stardog.plan.filter;

public interface Expression {

    /**
     * Calls the visitor's overload for this expression's kind.
     */
    void accept(BaseExpressionVisitor theVisitor);
}
