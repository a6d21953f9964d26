// Stands in for the host RDF database server: statements read one by one, with the namespaces they use.
package com.selrobex.common.rdf;

import com.selrobex.common.base.CloseableIterator;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

public interface StatementIterator extends CloseableIterator<Statement> {

    Iterable<Namespace> namespaces();
}
