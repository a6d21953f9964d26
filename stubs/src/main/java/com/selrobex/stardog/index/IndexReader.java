// Stands in for the host RDF database server: reads the committed statements of an index.
package com.selrobex.stardog.index;

import com.selrobex.common.base.CloseableIterator;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

public interface IndexReader extends AutoCloseable {

    /**
     * The statements matching the pattern; null matches anything.
     */
    CloseableIterator<Statement> statements(Resource theSubject, IRI thePredicate, Value theObject, Resource theContext);

    @Override
    void close();
}
