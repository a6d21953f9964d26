/*
 * Declares the shared contract for term maps that derive RDF terms from relational rows: each map
 * reports a data type, compares against constants or other term maps by adding field constraints,
 * renders itself as SQL and builds a row-level value generator. Defaults describe a map of kind
 * OTHER with no field references, one that ignores field remapping and one that cannot be written
 * as RDF.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

public interface TermMap {

    enum TermMapType {
        CONSTANT, COLUMN, TEMPLATE, OTHER
    };

    default TermMapType getType() {
        return TermMapType.OTHER;
    }

    default List<FieldRef> getFieldRefs() {
        return Collections.emptyList();
    }

    default boolean isLiteral() {
        // A map is literal exactly when its type is neither rr:BlankNode nor rr:IRI; set
        // membership uses equals.
        return !ImmutableSet.of(R2RMLUtils.RR.ontology().BlankNode, R2RMLUtils.RR.ontology().IRI).contains(getDataType());
    }

    IRI getDataType();

    boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints);

    boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints);

    RexNode toSql(RelBuilderContext theRelBldCtx);

    ValueGenerator createValueGenerator(VegaSqlDialect theDialect,
                                        MappingDictionary theDict,
                                        boolean thePercentEncode,
                                        String theBaseIRI);

    default TermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        return this;
    }

    /**
     * Lifts a FieldRef rewrite to whole term maps, for use with stream map or collection
     * transforms.
     */
    static UnaryOperator<TermMap> liftOverFieldRefs(UnaryOperator<FieldRef> f) {
        return tm -> tm.mapFieldRefs(f);
    }

    default ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        // Implementations without an RDF form keep this default and throw.
        throw new UnsupportedOperationException();
    }

}
