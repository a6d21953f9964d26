// Stands in for the host RDF database server: an iterator that holds resources until closed.
package com.selrobex.common.base;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

    @Override
    void close();

    /**
     * Lazy iteration in the manner of Guava's AbstractIterator: computeNext gives the next element
     * or endOfData(); subclasses release their resources in close.
     */
    abstract class AbstractCloseableIterator<T> extends com.google.common.collect.AbstractIterator<T> implements CloseableIterator<T> {
    }
}
