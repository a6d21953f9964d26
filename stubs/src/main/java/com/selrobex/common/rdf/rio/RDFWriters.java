// Stands in for the host RDF database server: writes a model with its prefixes.
package com.selrobex.common.rdf.rio;

import java.io.OutputStream;

import org.openrdf.model.Model;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

public final class RDFWriters {

    private RDFWriters() {
    }

    public static void write(Model theModel, RDFFormat theFormat, Iterable<Namespace> theNamespaces, OutputStream theStream) {
        RDFWriter aWriter = Rio.createWriter(theFormat, theStream);
        aWriter.startRDF();
        for (Namespace aNamespace : theNamespaces) {
            aWriter.handleNamespace(aNamespace.getPrefix(), aNamespace.getName());
        }
        for (Statement aStatement : theModel) {
            aWriter.handleStatement(aStatement);
        }
        aWriter.endRDF();
    }
}
