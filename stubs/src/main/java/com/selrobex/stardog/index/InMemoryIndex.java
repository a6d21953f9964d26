// Stands in for the host RDF database server: a small transactional quad store kept in memory.
package com.selrobex.stardog.index;

import com.selrobex.common.base.CloseableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * Statements are told apart by subject, predicate, object and context. Each connection keeps its
 * changes until commit, which applies them all at once; readers see committed statements only.
 */
public final class InMemoryIndex implements Index {

    private final Map<List<Value>, Statement> mStatements = new LinkedHashMap<>();

    @Override
    public IndexConnection openConnection() {
        return new Connection();
    }

    private static List<Value> key(Statement theStatement) {
        return Arrays.asList(theStatement.getSubject(), theStatement.getPredicate(), theStatement.getObject(), theStatement.getContext());
    }

    private static boolean matches(Statement theStatement, Resource theSubject, IRI thePredicate, Value theObject, Resource theContext) {
        return (theSubject == null || theSubject.equals(theStatement.getSubject()))
               && (thePredicate == null || thePredicate.equals(theStatement.getPredicate()))
               && (theObject == null || theObject.equals(theStatement.getObject()))
               && (theContext == null || theContext.equals(theStatement.getContext()));
    }

    private final class Connection implements IndexConnection {

        private final List<Consumer<Map<List<Value>, Statement>>> mChanges = new ArrayList<>();

        @Override
        public void begin() {
            mChanges.clear();
        }

        @Override
        public IndexReader getReader() {
            return new IndexReader() {
                @Override
                public CloseableIterator<Statement> statements(Resource theSubject, IRI thePredicate, Value theObject, Resource theContext) {
                    List<Statement> aMatches = new ArrayList<>();
                    synchronized (mStatements) {
                        mStatements.values().stream()
                                   .filter(s -> matches(s, theSubject, thePredicate, theObject, theContext))
                                   .forEach(aMatches::add);
                    }
                    Iterator<Statement> aIter = aMatches.iterator();
                    return new CloseableIterator.AbstractCloseableIterator<Statement>() {
                        @Override
                        protected Statement computeNext() {
                            return aIter.hasNext() ? aIter.next() : endOfData();
                        }

                        @Override
                        public void close() {
                        }
                    };
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public IndexWriter getWriter() {
            return new IndexWriter() {
                @Override
                public void add(Statement theStatement) {
                    mChanges.add(m -> m.put(key(theStatement), theStatement));
                }

                @Override
                public void remove(Statement theStatement) {
                    mChanges.add(m -> m.remove(key(theStatement)));
                }

                @Override
                public void removeContext(Resource theContext) {
                    mChanges.add(m -> m.values().removeIf(s -> Objects.equals(theContext, s.getContext())));
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public void commit() {
            synchronized (mStatements) {
                mChanges.forEach(c -> c.accept(mStatements));
            }
            mChanges.clear();
        }

        @Override
        public void close() {
            mChanges.clear();
        }
    }
}
