// Stands in for the host RDF database server: the changes of a transaction on an index.
package com.selrobex.stardog.index;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

public interface IndexWriter extends AutoCloseable {

    void add(Statement theStatement);

    void remove(Statement theStatement);

    void removeContext(Resource theContext);

    @Override
    void close();
}
