package com.selrobex.stardog.virtual.api;

import java.util.Properties;

import org.openrdf.model.Model;

/**
 * A relational source seen as an RDF graph through its R2RML mappings.
 */
public interface VirtualGraph {

    String getName();

    Properties getOptions();

    /**
     * Never null; a graph without mappings gives an empty model.
     */
    Model getMappings();

    /**
     * False for a graph whose source could not be reached, or one that was closed.
     */
    boolean isAvailable();
}
