/*
 * Supplies two lookup aids for R2RML processing. One is a fixed table from java.sql.Types codes to
 * XSD datatype IRIs. The other is RR, a singleton vocabulary of R2RML terms under the W3C R2RML
 * namespace, exposed together with an "rr" prefix Namespace.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.google.common.collect.ImmutableMap;

import java.sql.Types;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;

public class R2RMLUtils {


    /**
     * Integral codes, including BIT and ROWID, map to integer. FLOAT, REAL, DOUBLE and the exact
     * NUMERIC and DECIMAL map to double, so a DECIMAL column yields double literals. Character
     * codes plus CLOB, NCLOB and SQLXML map to string, and binary codes plus BLOB map to
     * hexBinary. TIME with or without a timezone maps to time, TIMESTAMP to dateTime and
     * TIMESTAMP_WITH_TIMEZONE to dateTimeStamp. Codes not listed, such as ARRAY or OTHER, give
     * null from get.
     */
    public static final ImmutableMap<Integer, IRI> JDBC_TO_XSD_TYPES = ImmutableMap.<Integer, IRI>builder()
            .put(Types.BIT, StardogValueFactory.Datatype.INTEGER.iri())
            .put(Types.TINYINT, StardogValueFactory.Datatype.INTEGER.iri())
            .put(Types.SMALLINT, StardogValueFactory.Datatype.INTEGER.iri())
            .put(Types.INTEGER, StardogValueFactory.Datatype.INTEGER.iri())
            .put(Types.BIGINT, StardogValueFactory.Datatype.INTEGER.iri())
            .put(Types.ROWID, StardogValueFactory.Datatype.INTEGER.iri())
            .put(Types.FLOAT, StardogValueFactory.Datatype.DOUBLE.iri())
            .put(Types.REAL, StardogValueFactory.Datatype.DOUBLE.iri())
            .put(Types.DOUBLE, StardogValueFactory.Datatype.DOUBLE.iri())
            .put(Types.NUMERIC, StardogValueFactory.Datatype.DOUBLE.iri())
            .put(Types.DECIMAL, StardogValueFactory.Datatype.DOUBLE.iri())
            .put(Types.CHAR, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.VARCHAR, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.LONGVARCHAR, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.NCHAR, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.NVARCHAR, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.LONGNVARCHAR, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.BINARY, StardogValueFactory.Datatype.HEXBINARY.iri())
            .put(Types.VARBINARY, StardogValueFactory.Datatype.HEXBINARY.iri())
            .put(Types.LONGVARBINARY, StardogValueFactory.Datatype.HEXBINARY.iri())
            .put(Types.BLOB, StardogValueFactory.Datatype.HEXBINARY.iri())
            .put(Types.CLOB, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.NCLOB, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.SQLXML, StardogValueFactory.Datatype.STRING.iri())
            .put(Types.DATE, StardogValueFactory.Datatype.DATE.iri())
            .put(Types.TIME, StardogValueFactory.Datatype.TIME.iri())
            .put(Types.TIME_WITH_TIMEZONE, StardogValueFactory.Datatype.TIME.iri())
            .put(Types.TIMESTAMP, StardogValueFactory.Datatype.DATETIME.iri())
            .put(Types.TIMESTAMP_WITH_TIMEZONE, StardogValueFactory.Datatype.DATETIMESTAMP.iri())
            .put(Types.BOOLEAN, StardogValueFactory.Datatype.BOOLEAN.iri())
            .build();

    /**
     * R2RML vocabulary
     */
    public static class RR extends Vocabulary {
        /**
         * VOCAB must be declared before NAMESPACE. Static fields initialize in textual order, and
         * NAMESPACE calls ontology(); if the order were reversed, ontology() would still return
         * null there and the class would fail to load.
         */
        private static final RR VOCAB = new RR();

        public static final Namespace NAMESPACE = Values.namespace("rr", ontology().uri().toString());

        private RR() {
            // Terms are built under the standard R2RML namespace using the shared
            // StardogValueFactory.
            super("http://www.w3.org/ns/r2rml#", StardogValueFactory.instance());
        }

        /**
         * The only access to the vocabulary; the constructor is private.
         */
        public static RR ontology() {
            return VOCAB;
        }

        /**
         * Allowed values of rr:termType.
         */
        public final IRI IRI = term("IRI");
        public final IRI Literal = term("Literal");
        public final IRI BlankNode = term("BlankNode");

        /**
         * Terms describing a triples map and its logical table, given either as a table name or as
         * an SQL query.
         */
        public final IRI TriplesMap = term("TriplesMap");
        public final IRI logicalTable = term("logicalTable");
        public final IRI sqlQuery = term("sqlQuery");
        public final IRI tableName = term("tableName");
        public final IRI sqlVersion = term("sqlVersion");

        /**
         * Constant shortcut predicates, standing in for a subject, predicate, object or graph map
         * with a fixed value.
         */
        public final IRI subject = term("subject");
        public final IRI predicate = term("predicate");
        public final IRI object = term("object");
        public final IRI graph = term("graph");

        /**
         * Links from a triples map to its term maps; parentTriplesMap points an object map at
         * another triples map.
         */
        public final IRI predicateObjectMap = term("predicateObjectMap");
        public final IRI subjectMap = term("subjectMap");
        public final IRI predicateMap = term("predicateMap");
        public final IRI objectMap = term("objectMap");
        public final IRI graphMap = term("graphMap");
        public final IRI parentTriplesMap = term("parentTriplesMap");
        public final IRI inverseExpression = term("inverseExpression");

        /**
         * Properties of a term map. class_ carries a trailing underscore because class is a
         * reserved word in Java.
         */
        public final IRI column = term("column");
        public final IRI constant = term("constant");
        public final IRI template = term("template");
        public final IRI termType = term("termType");
        public final IRI datatype = term("datatype");
        public final IRI language = term("language");
        public final IRI class_ = term("class");

        /**
         * Join terms used by referencing object maps, naming the child and parent columns to
         * equate.
         */
        public final IRI joinCondition = term("joinCondition");
        public final IRI child = term("child");
        public final IRI parent = term("parent");

    }

}
