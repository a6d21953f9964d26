/*
 * Holds one relational query, its subject map and a multimap from predicate maps to object maps,
 * and writes them out as an R2RML triples map. Equality and hashing cover all three parts, and the
 * hash also names the generated RDF resource, so equal triples maps share one identifier. Each
 * term map is serialized against the query's RelNode, so template columns come out as that node's
 * field names.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.virtual.api.StardogMappingVocabulary;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.collect.SetMultimap;

import java.util.stream.Collectors;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;

import static com.selrobex.stardog.virtual.R2RMLUtils.RR;

public class TriplesMap {

    private final RelQuery mQuery;

    private final PrimitiveTermMap mSubjectMap;

    private final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> mPredicateObjectMaps;

    TriplesMap(RelQuery theQuery,
               PrimitiveTermMap theSubjectMap,
               SetMultimap<PrimitiveTermMap, PrimitiveTermMap> thePredicateObjectMaps) {
        mQuery = theQuery;
        mSubjectMap = theSubjectMap;
        mPredicateObjectMaps = thePredicateObjectMaps;
    }

    public RelQuery getQuery() {
        return mQuery;
    }

    public PrimitiveTermMap getSubjectMap() {
        return mSubjectMap;
    }

    public SetMultimap<PrimitiveTermMap, PrimitiveTermMap> getPredicateObjectMaps() {
        return mPredicateObjectMaps;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mQuery, mSubjectMap, mPredicateObjectMaps);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj == null) {
            return false;
        }
        if (theObj instanceof TriplesMap) {
            TriplesMap aTriplesMap = (TriplesMap)theObj;
            return mQuery.equals(aTriplesMap.mQuery) &&
                    mSubjectMap.equals(aTriplesMap.mSubjectMap) &&
                    mPredicateObjectMaps.equals(aTriplesMap.mPredicateObjectMaps);
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("TriplesMap(subj=%s, relNode=%s)", mSubjectMap, mQuery);
    }

    public Model toRdf(VegaSqlDialect theDialect) {
        // The triples map resource gets the IRI from rdfId, which derives from hashCode.
        ResourceBuilder builder = new ModelBuilder().instance(RR.ontology().TriplesMap, rdfId());
        builder.addProperty(RR.ontology().subjectMap, mSubjectMap.toRdf(getQuery().getRelNode(), theDialect));
        // Each multimap entry becomes its own predicateObjectMap node, so a predicate with two
        // object maps yields two nodes.
        mPredicateObjectMaps.entries().stream().map(e ->
                new ModelBuilder().instance()
                        .addProperty(RR.ontology().predicateMap, e.getKey().toRdf(getQuery().getRelNode(), theDialect))
                        .addProperty(RR.ontology().objectMap, e.getValue().toRdf(getQuery().getRelNode(), theDialect))
        ).forEach(pom -> builder.addProperty(RR.ontology().predicateObjectMap, pom));
        ResourceBuilder logicalTable = new ModelBuilder().instance();
        // A RelNode with no table is written as generated SQL in rr:sqlQuery; otherwise
        // rr:tableName holds each qualified-name part quoted by the dialect and joined with dots,
        // e.g. [SCHEMA, T] becomes the quoted SCHEMA and T joined by a dot.
        if (getQuery().getRelNode().getTable() == null) {
            logicalTable.addProperty(RR.ontology().sqlQuery, theDialect.generateSql(getQuery().getRelNode()));
        } else {
            logicalTable.addProperty(RR.ontology().tableName, getQuery().getRelNode().getTable().getQualifiedName().stream()
                    .map(theDialect.getCalciteDialect()::quoteIdentifier)
                    .collect(Collectors.joining(".")));
        }
        builder.addProperty(RR.ontology().logicalTable, logicalTable);
        return builder.model();
    }

    IRI rdfId() {
        // Builds a local name from the absolute hash, e.g. a hash of 12345 gives mapping-12345 in
        // the GENERATED namespace.
        return Values.iri(StardogMappingVocabulary.INSTANCE.GENERATED.stringValue(), "mapping-" + Math.abs(this.hashCode()));
    }

}
