package com.selrobex.stardog.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.db.ConnectableFactory;
import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.google.inject.Inject;

import org.openrdf.model.Namespace;

/**
 * Lets the host read a registered virtual graph whole, for export or materialization: every
 * mapped triple, in the graph's context.
 */
public final class VirtualGraphConnectableFactory implements ConnectableFactory {

    private final VirtualGraphRegistry mRegistry;

    @Inject
    public VirtualGraphConnectableFactory(VirtualGraphRegistry theRegistry) {
        mRegistry = theRegistry;
    }

    @Override
    public StatementIterator statements(String theName, MappingDictionary theDict, Iterable<Namespace> theNamespaces) throws Exception {
        return new VirtualGraphStatementIterator(theDict, getGraph(theName), theNamespaces);
    }

    @Override
    public CloseableIterator<Quad> quads(String theName, MappingDictionary theDict) throws Exception {
        return new VirtualGraphQuadIterator(theDict, getGraph(theName));
    }

    /**
     * Offline graphs have no source to read, so they are refused like unknown ones.
     */
    private ExtendedVirtualGraph getGraph(String theName) {
        ExtendedVirtualGraph aGraph = mRegistry.getGraph(VirtualGraphs.term(theName));
        if (aGraph == null || !aGraph.isAvailable()) {
            throw new StardogException("No available virtual graph named " + theName);
        }
        return aGraph;
    }
}
