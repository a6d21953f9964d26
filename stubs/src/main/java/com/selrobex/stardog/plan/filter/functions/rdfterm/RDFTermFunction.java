// Stands in for the host RDF database server: base of the RDF term functions; they visit as RDFTermFunction.
package com.selrobex.stardog.plan.filter.functions.rdfterm;

import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.functions.AbstractFunction;

public abstract class RDFTermFunction extends AbstractFunction {

    @Override
    public void accept(BaseExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
