// Stands in for the host RDF database server: the prefixes every database starts with.
package com.selrobex.common.rdf.model;

import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

public final class Namespaces {

    public static final Iterable<Namespace> DEFAULT = ImmutableList.of(RDF.NS, RDFS.NS, XMLSchema.NS, OWL.NS);

    private Namespaces() {
    }
}
