// Stands in for the host RDF database server: the RDF formats it writes.
package com.selrobex.common.rdf.rio;

import org.openrdf.rio.RDFFormat;

public final class RDFFormats {

    /**
     * Sesame's Turtle writer pretty-prints by default.
     */
    public static final RDFFormat PRETTY_TURTLE = RDFFormat.TURTLE;

    private RDFFormats() {
    }
}
