// Stands in for the host RDF database server: an expression that has no value for its arguments.
package com.selrobex.stardog.plan.filter;

public class ExpressionEvaluationException extends Exception {

    public ExpressionEvaluationException(String theMessage) {
        super(theMessage);
    }
}
