// Stands in for the host RDF database server: the terms of one namespace.
package com.selrobex.common.openrdf.vocabulary;

import com.selrobex.common.rdf.model.StardogValueFactory;

import org.openrdf.model.IRI;
import org.openrdf.model.ValueFactory;

public class Vocabulary {

    private final String mNamespace;

    private final ValueFactory mValueFactory;

    public Vocabulary(String theNamespace) {
        this(theNamespace, StardogValueFactory.instance());
    }

    public Vocabulary(String theNamespace, ValueFactory theValueFactory) {
        mNamespace = theNamespace;
        mValueFactory = theValueFactory;
    }

    public IRI uri() {
        return mValueFactory.createIRI(mNamespace);
    }

    public IRI term(String theLocalName) {
        return mValueFactory.createIRI(mNamespace + theLocalName);
    }
}
