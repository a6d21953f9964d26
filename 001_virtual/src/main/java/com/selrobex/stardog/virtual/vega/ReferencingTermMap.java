/*
 * Represents a reference from one triples map to another: its object terms are the parent's
 * subject terms, matched through pairs of child and parent columns. The parent is reached through
 * a supplier on every call, so it can be resolved after this object is built. Data type lookup,
 * RDF output, toString, equals and hashCode all go through the parent. The matching, comparison,
 * SQL and value generator methods throw UnsupportedOperationException. toRdf writes a
 * parentTriplesMap link and one joinCondition node per column pair, with both names quoted for the
 * given dialect.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.collect.BiMap;

import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

public class ReferencingTermMap implements PrimitiveTermMap {

    /**
     * Not cached: getParent asks the supplier again each time, so every method sees whatever it
     * returns at that moment.
     */
    private final Supplier<TriplesMap> mParentRef;

    /**
     * Keys are child column names and values are parent column names; as a BiMap, no name may
     * repeat on either side.
     */
    private final BiMap<String, String> mChildToParentJoinCond;

    public ReferencingTermMap(Supplier<TriplesMap> theParentRef, BiMap<String, String> theChildToParentJoinCond) {
        mParentRef = theParentRef;
        mChildToParentJoinCond = theChildToParentJoinCond;
    }

    /**
     * The object of a referencing triple is the parent's subject, so this returns the parent's
     * subject map rather than a map of its own.
     */
    public PrimitiveTermMap getObjectMap() {
        return getParent().getSubjectMap();
    }

    public TriplesMap getParent() {
        return mParentRef.get();
    }

    public BiMap<String, String> getChildToParentJoinCond() {
        return mChildToParentJoinCond;
    }

    @Override
    public IRI getDataType() {
        return getObjectMap().getDataType();
    }

    @Override
    public boolean unifies(Value val) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue,
                             FieldConstraints.Builder fieldConstraints) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap theTermMap,
                             FieldConstraints.Builder fieldConstraints) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, boolean thePercentEncode,
                                               String theBaseIRI) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public ResourceBuilder toRdf(RelNode rn, VegaSqlDialect theDialect) {
        ResourceBuilder r = new ModelBuilder().instance()
                .addProperty(R2RMLUtils.RR.ontology().parentTriplesMap, getParent().rdfId());

        // Column names are quoted by the dialect's Calcite dialect, so the emitted names follow
        // that database's quoting rules.
        Function<String, String> quote = theDialect.getCalciteDialect()::quoteIdentifier;
        // Adds one joinCondition resource per map entry; an empty map yields only the
        // parentTriplesMap link.
        mChildToParentJoinCond.forEach((child, parent) -> r.addProperty(R2RMLUtils.RR.ontology().joinCondition,
                                                                        new ModelBuilder().instance()
                                                                                .addProperty(R2RMLUtils.RR.ontology().child,
                                                                                             quote.apply(child))
                                                                                .addProperty(R2RMLUtils.RR.ontology().parent,
                                                                                             quote.apply(parent))));

        return r;
    }

    @Override
    public String toString() {
        return String.format("REF(parent=%s, object=%s)", mParentRef.get(), getObjectMap());
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof ReferencingTermMap) {
            ReferencingTermMap aTermMap = (ReferencingTermMap) theObj;
            return getParent().equals(aTermMap.getParent())
                    && getObjectMap().equals(aTermMap.getObjectMap())
                    && getChildToParentJoinCond().equals(aTermMap.getChildToParentJoinCond());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the parent by identity together with the join map; the object map, which equals
        // also compares, is left out here because it comes from the parent.
        return Objects.hashCode(System.identityHashCode(getParent()), getChildToParentJoinCond());
    }
}
