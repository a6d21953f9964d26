package com.selrobex.stardog.virtual;

import com.selrobex.stardog.StardogException;

import java.util.Iterator;

import org.openrdf.model.IRI;

/**
 * The virtual graphs known to the server, keyed by the IRI that VirtualGraphs.term builds from a
 * graph's name.
 */
public interface VirtualGraphRegistry {

    Iterator<String> getGraphNames();

    ExtendedVirtualGraph getGraph(IRI theIRI);

    boolean remove(String theName);

    void add(String theName, String theOptionsStr, String theMappingsStr, boolean theOverwrite) throws StardogException;

    boolean contains(IRI theURI);

    int size();

    void close();

    /**
     * Drops the graphs in memory and loads them again from the store.
     */
    void syncCache() throws Exception;
}
