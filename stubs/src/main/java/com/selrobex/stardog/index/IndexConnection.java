// Stands in for the host RDF database server: one transaction at a time on an index.
package com.selrobex.stardog.index;

/**
 * Writes made after begin become visible to readers at commit; close drops what is not committed.
 */
public interface IndexConnection extends AutoCloseable {

    void begin();

    IndexReader getReader();

    IndexWriter getWriter();

    void commit();

    @Override
    void close();
}
