// Stands in for the host RDF database server: a literal that knows its built-in datatype.
package com.selrobex.common.rdf.model;

import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleLiteral;

/**
 * Equal to any Sesame literal with the same label, datatype and language.
 */
public class StardogBuiltInLiteral extends SimpleLiteral {

    private final StardogValueFactory.Datatype mBuiltInDatatype;

    StardogBuiltInLiteral(String theLabel, IRI theDatatype) {
        super(theLabel, theDatatype);
        mBuiltInDatatype = StardogValueFactory.Datatype.of(getDatatype());
    }

    StardogBuiltInLiteral(String theLabel, String theLanguage) {
        super(theLabel, theLanguage);
        mBuiltInDatatype = StardogValueFactory.Datatype.STRING;
    }

    public StardogValueFactory.Datatype getBuiltInDatatype() {
        return mBuiltInDatatype;
    }
}
