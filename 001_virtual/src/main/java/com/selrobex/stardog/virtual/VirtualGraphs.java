package com.selrobex.stardog.virtual;

import com.selrobex.common.rdf.model.Values;

import org.openrdf.model.IRI;

public final class VirtualGraphs {

    private VirtualGraphs() {
    }

    /**
     * The IRI of the named virtual graph, virtual://name. Its local name is the graph's name.
     */
    public static IRI term(String theName) {
        return Values.iri("virtual://", theName);
    }
}
