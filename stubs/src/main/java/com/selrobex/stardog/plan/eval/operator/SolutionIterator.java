// Stands in for the host RDF database server: the solutions an evaluation returns, closed when read.
package com.selrobex.stardog.plan.eval.operator;

import com.selrobex.stardog.plan.SortType;

import java.util.Collections;
import java.util.Iterator;

public interface SolutionIterator<T> extends Iterator<T>, AutoCloseable {

    @Override
    void close();

    SortType getSortType();

    static <T> SolutionIterator<T> empty() {
        return new SolutionIterator<T>() {
            private final Iterator<T> mNone = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                return mNone.hasNext();
            }

            @Override
            public T next() {
                return mNone.next();
            }

            @Override
            public void close() {
            }

            @Override
            public SortType getSortType() {
                return SortType.UNSORTED;
            }
        };
    }
}
