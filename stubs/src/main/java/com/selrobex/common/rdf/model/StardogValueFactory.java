// Stands in for the host RDF database server: its value factory, whose every literal is a StardogBuiltInLiteral.
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * IRIs, blank nodes and statements are Sesame's own, so they equal those Rio parses.
 */
public class StardogValueFactory extends SimpleValueFactory {

    private static final StardogValueFactory INSTANCE = new StardogValueFactory();

    private final DatatypeFactory mDatatypeFactory;

    protected StardogValueFactory() {
        try {
            mDatatypeFactory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static StardogValueFactory instance() {
        return INSTANCE;
    }

    public DatatypeFactory getDatatypeFactory() {
        return mDatatypeFactory;
    }

    public Literal createLiteral(String theLabel, Datatype theDatatype) {
        return createLiteral(theLabel, theDatatype.iri());
    }

    @Override
    public Literal createLiteral(String theLabel) {
        return new StardogBuiltInLiteral(theLabel, XMLSchema.STRING);
    }

    @Override
    public Literal createLiteral(String theLabel, String theLanguage) {
        return new StardogBuiltInLiteral(theLabel, theLanguage);
    }

    @Override
    public Literal createLiteral(String theLabel, IRI theDatatype) {
        return new StardogBuiltInLiteral(theLabel, theDatatype);
    }

    @Override
    public Literal createLiteral(boolean theValue) {
        return createLiteral(Boolean.toString(theValue), XMLSchema.BOOLEAN);
    }

    /**
     * Every integer, floating point and decimal literal is made here.
     */
    @Override
    protected Literal createNumericLiteral(Number theNumber, IRI theDatatype) {
        return createLiteral(theNumber instanceof BigDecimal ? ((BigDecimal) theNumber).toPlainString() : theNumber.toString(), theDatatype);
    }

    /**
     * The built-in datatypes. Any other datatype is taken as STRING.
     */
    public enum Datatype {
        ANYURI(XMLSchema.ANYURI),
        BOOLEAN(XMLSchema.BOOLEAN),
        BYTE(XMLSchema.BYTE),
        DATE(XMLSchema.DATE),
        DATETIME(XMLSchema.DATETIME),
        DATETIMESTAMP(SimpleValueFactory.getInstance().createIRI(XMLSchema.NAMESPACE, "dateTimeStamp")),
        DECIMAL(XMLSchema.DECIMAL),
        DOUBLE(XMLSchema.DOUBLE),
        FLOAT(XMLSchema.FLOAT),
        HEXBINARY(XMLSchema.HEXBINARY),
        INT(XMLSchema.INT),
        INTEGER(XMLSchema.INTEGER),
        LONG(XMLSchema.LONG),
        NEGATIVE_INTEGER(XMLSchema.NEGATIVE_INTEGER),
        NON_NEGATIVE_INTEGER(XMLSchema.NON_NEGATIVE_INTEGER),
        NON_POSITIVE_INTEGER(XMLSchema.NON_POSITIVE_INTEGER),
        POSITIVE_INTEGER(XMLSchema.POSITIVE_INTEGER),
        SHORT(XMLSchema.SHORT),
        STRING(XMLSchema.STRING),
        TIME(XMLSchema.TIME),
        UNSIGNED_BYTE(XMLSchema.UNSIGNED_BYTE),
        UNSIGNED_INT(XMLSchema.UNSIGNED_INT),
        UNSIGNED_LONG(XMLSchema.UNSIGNED_LONG),
        UNSIGNED_SHORT(XMLSchema.UNSIGNED_SHORT);

        private static final Map<IRI, Datatype> BY_IRI = new HashMap<>();

        static {
            for (Datatype aType : values()) {
                BY_IRI.put(aType.mIRI, aType);
            }
        }

        private final IRI mIRI;

        Datatype(IRI theIRI) {
            mIRI = theIRI;
        }

        public IRI iri() {
            return mIRI;
        }

        public static Datatype of(IRI theIRI) {
            return BY_IRI.getOrDefault(theIRI, STRING);
        }
    }

    public static final class RDF {

        public static final IRI TYPE = org.openrdf.model.vocabulary.RDF.TYPE;

        private RDF() {
        }
    }
}
