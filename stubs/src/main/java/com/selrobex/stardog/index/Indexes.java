// Stands in for the host RDF database server: reads and writes statements through an index's reader and writer.
package com.selrobex.stardog.index;

import com.selrobex.common.base.CloseableIterator;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

public final class Indexes {

    private Indexes() {
    }

    public static void add(IndexWriter theWriter, Iterable<Statement> theStatements) {
        theStatements.forEach(theWriter::add);
    }

    public static void remove(IndexWriter theWriter, Iterable<Statement> theStatements) {
        theStatements.forEach(theWriter::remove);
    }

    public static void removeContext(IndexWriter theWriter, Resource theContext) {
        theWriter.removeContext(theContext);
    }

    /**
     * null matches anything.
     */
    public static CloseableIterator<Statement> statements(IndexReader theReader, Resource theSubject, IRI thePredicate, Value theObject, Resource theContext) {
        return theReader.statements(theSubject, thePredicate, theObject, theContext);
    }
}
