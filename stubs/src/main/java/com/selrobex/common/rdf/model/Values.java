// Stands in for the host RDF database server: static shortcuts to its value factory.
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleNamespace;

public final class Values {

    private static final StardogValueFactory VF = StardogValueFactory.instance();

    private Values() {
    }

    public static IRI iri(String theIRI) {
        return VF.createIRI(theIRI);
    }

    public static IRI iri(String theNamespace, String theLocalName) {
        return VF.createIRI(theNamespace, theLocalName);
    }

    /**
     * A fresh blank node.
     */
    public static BNode bnode() {
        return VF.createBNode();
    }

    public static BNode bnode(String theID) {
        return VF.createBNode(theID);
    }

    public static Literal literal(String theLabel) {
        return VF.createLiteral(theLabel);
    }

    public static Literal literal(String theLabel, String theLanguage) {
        return VF.createLiteral(theLabel, theLanguage);
    }

    public static Literal literal(String theLabel, IRI theDatatype) {
        return VF.createLiteral(theLabel, theDatatype);
    }

    public static Literal literal(boolean theValue) {
        return VF.createLiteral(theValue);
    }

    public static Literal literal(BigDecimal theValue) {
        return VF.createLiteral(theValue);
    }

    public static Literal literal(XMLGregorianCalendar theValue, IRI theDatatype) {
        return VF.createLiteral(theValue.toXMLFormat(), theDatatype);
    }

    /**
     * The value's string form, typed with the given datatype.
     */
    public static Literal literal(Object theValue, StardogValueFactory.Datatype theDatatype) {
        return VF.createLiteral(String.valueOf(theValue), theDatatype);
    }

    public static Statement statement(Resource theSubject, IRI thePredicate, Value theObject, Resource theContext) {
        return VF.createStatement(theSubject, thePredicate, theObject, theContext);
    }

    public static Namespace namespace(String thePrefix, String theName) {
        return new SimpleNamespace(thePrefix, theName);
    }
}
