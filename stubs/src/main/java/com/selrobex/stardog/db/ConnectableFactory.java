// Stands in for the host RDF database server: its hook to read a graph that a plug-in serves.
package com.selrobex.stardog.db;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.index.dictionary.MappingDictionary;

import org.openrdf.model.Namespace;

/**
 * The host opens a registered graph by name and reads it whole, either as statements carrying the
 * given namespaces or as quads of ids from the given dictionary. The caller closes the iterator.
 */
public interface ConnectableFactory {

    StatementIterator statements(String theName, MappingDictionary theDict, Iterable<Namespace> theNamespaces) throws Exception;

    CloseableIterator<Quad> quads(String theName, MappingDictionary theDict) throws Exception;
}
