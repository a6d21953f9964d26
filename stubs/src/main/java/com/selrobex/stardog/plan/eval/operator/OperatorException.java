// Stands in for the host RDF database server: a failure while an operator evaluates.
package com.selrobex.stardog.plan.eval.operator;

public class OperatorException extends RuntimeException {

    public OperatorException(Throwable theCause) {
        super(theCause);
    }
}
