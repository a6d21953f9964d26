/*
 * Yields RDF Statements placed in the named graph derived from the virtual graph's name. It uses
 * generateValue, so the values are never added to the dictionary. The casts require the subject
 * generator to produce a Resource and the predicate generator an IRI; anything else raises
 * ClassCastException. A null in any position skips that triple for the row, and namespaces returns
 * the collection given at construction.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.index.dictionary.MappingDictionary;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

final class VirtualGraphStatementIterator extends VirtualGraphIterator<Statement> implements StatementIterator {
    private final IRI              mGraph;
    protected final Iterable<Namespace> mNamespaces;

    VirtualGraphStatementIterator(MappingDictionary theDict, ExtendedVirtualGraph theGraph, Iterable<Namespace> theNamespaces) throws Exception {
        super(theDict, theGraph);
        mGraph = VirtualGraphs.term(theGraph.getName());
        mNamespaces = theNamespaces;
    }

    @Override
    protected Statement computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException {

        Resource s = (Resource) theGenerators[0].generateValue(theResultSet);
        IRI p = (IRI) theGenerators[1].generateValue(theResultSet);
        Value o = theGenerators[2].generateValue(theResultSet);

        if (s == null || p == null || o == null) {
            return null;
        }

        return Values.statement(s, p, o, mGraph);
    }

    public Iterable<Namespace> namespaces() {
        return mNamespaces;
    }
}
