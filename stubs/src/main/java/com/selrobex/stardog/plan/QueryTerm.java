// Stands in for the host RDF database server: a term of a triple pattern, a variable or a constant.
package com.selrobex.stardog.plan;

import org.openrdf.model.Value;

public interface QueryTerm {

    boolean isVariable();

    boolean isConstant();

    /**
     * The variable's id.
     */
    int getName();

    /**
     * The constant's value.
     */
    Value getValue();
}
