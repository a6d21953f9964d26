/*
 * Binds an RDF term to one column of a relational row, optionally with a language taken from
 * another term map, and with a datatype or term-type IRI that defaults to string. The same field
 * reference serves as its SQL expression, as the source of equality constraints in compareTo, and,
 * shifted to a 1-based index, as the JDBC column its value generator reads. The type IRI chooses
 * whether rows become IRIs, blank nodes or literals, and how toRdf writes the mapping back as
 * R2RML.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.rdf.model.StardogBuiltInLiteral;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

/**
 * A representation of a column-valued rr:column in a r2rml mapping.
 */
public class ColumnTermMap implements PrimitiveTermMap {

    private final FieldRef mColumn;

    private final IRI mType;

    private final Optional<TermMap> mLang;

    /**
     * Defaults to the string datatype with no language.
     */
    public ColumnTermMap(FieldRef theColumn) {
        this(theColumn, StardogValueFactory.Datatype.STRING.iri());
    }

    public ColumnTermMap(FieldRef theColumn, IRI theType) {
        this(theColumn, theType, Optional.empty());
    }

    public ColumnTermMap(FieldRef theColumn, IRI theType, Optional<TermMap> theLang) {
        mColumn = theColumn;
        mType = theType;
        mLang = theLang;
    }

    public FieldRef getColumn() {
        return mColumn;
    }

    public Optional<TermMap> getLang() {
        return mLang;
    }

    @Override
    public String toString() {
        StringBuilder aString = new StringBuilder();
        // Blank-node maps print with a _: prefix; a language map replaces the ^^datatype suffix,
        // and the XSD namespace is shortened to xsd:.
        if (this.mType.equals(R2RMLUtils.RR.ontology().BlankNode)) {
            aString.append("_:");
        }
        aString.append(String.format("COLUMN(%s)", mColumn));
        if (mLang.isPresent()) {
            aString.append("@").append(mLang.get().toString());
        }
        else {
            aString.append("^^").append(mType.toString().replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:"));
        }
        return aString.toString();
    }

    @Override
    public TermMapType getType() {
        return TermMapType.COLUMN;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // The column comes first, followed by any fields of the language map.
        List<FieldRef> fieldRefs = Lists.newArrayList(mColumn);
        this.mLang.ifPresent(tm -> fieldRefs.addAll(tm.getFieldRefs()));
        return fieldRefs;
    }

    @Override
    public IRI getDataType() {
        return mType;
    }

    @Override
    public boolean unifies(Value val) {
        // Compared by identity against the rr:IRI constant: an IRI-typed map unifies only with
        // IRIs, while every other type unifies with any non-IRI value.
        if (getDataType() == R2RMLUtils.RR.ontology().IRI) {
            return val instanceof IRI;
        }
        else {
            if (val instanceof IRI) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // When a language map exists and the value is a language-tagged literal, the tag is
        // compared against the language map first, and a mismatch returns false before the column
        // equality is added; an untagged literal skips that check.
        if (this.mLang.isPresent() && theValue instanceof StardogBuiltInLiteral) {
            String aValueLang = ((StardogBuiltInLiteral) theValue).getLanguage().orElse(null);
            if (aValueLang != null) {
                if (!this.mLang.get().compareTo(theRelBldCtx, Values.literal(aValueLang), fieldConstraints)) {
                    return false;
                }
            }
        }
        return fieldConstraints.addConstantEquality(this.mColumn, theValue);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        // Column against column becomes a field equality and column against constant a constant
        // equality; any other map is compared through its SQL expression as an opaque constraint.
        if (other instanceof ColumnTermMap) {
            ColumnTermMap otherColumnTm = (ColumnTermMap) other;
            return fieldConstraints.addFieldEquality(otherColumnTm.mColumn, this.mColumn);
        }
        else if (other instanceof ConstantTermMap) {
            return fieldConstraints.addConstantEquality(mColumn, ((ConstantTermMap)other).getConstant());
        }
        else {
            return fieldConstraints.addOpaqueConstraint(theRelBldCtx.mRelBuilder.equals(mColumn, other.toSql(theRelBldCtx)));
        }
    }

    @Override
    public FieldRef toSql(RelBuilderContext theRelBldCtx) {
        return mColumn;
    }

    /**
     * Literals get no base IRI, so their strings are never prefixed. JDBC columns are 1-based, so
     * field 0 reads column 1.
     */
    ValueGenerator.StringGenerator createStringGenerator(String theBaseIRI) {
        return new ColumnGenerator(this.isLiteral() ? null : theBaseIRI,
                                   1+mColumn.getField());
    }

    @Override
    public PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // The language map's fields go through the same function, so column and language stay on
        // the same row layout.
        return new ColumnTermMap(f.apply(mColumn), mType, mLang.map(l -> l.mapFieldRefs(f)));
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
                                               boolean thePercentEncode, String theBaseIRI) {
        ValueGenerator.StringGenerator aTermString = createStringGenerator(theBaseIRI);

        // rr:IRI is matched by identity and xsd:anyURI by equals; both produce IRIs. Otherwise a
        // blank-node type gives blank nodes, a language map gives tagged literals with no
        // datatype, and anything else gives a literal of mType.
        if (mType == R2RMLUtils.RR.ontology().IRI || mType.equals(StardogValueFactory.Datatype.ANYURI.iri())) {
            return new ValueGenerator.IRIGenerator(theDict, aTermString);
        } else if (mType == R2RMLUtils.RR.ontology().BlankNode) {
            return new ValueGenerator.BNodeGenerator(theDict, aTermString);
        } else if (this.mLang.isPresent()) {
            ValueGenerator langGen = this.mLang.get().createValueGenerator(theDialect, theDict, thePercentEncode, theBaseIRI);
            return new ValueGenerator.LiteralGenerator(theDialect, theDict, aTermString, langGen, null);
        } else {
            return new ValueGenerator.LiteralGenerator(theDialect, theDict, aTermString, null, mType);
        }
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        // The field name is looked up by the column's index in the node's row type, so mColumn
        // must index that node's output.
        String fieldName = theRelNode.getRowType().getFieldNames().get(mColumn.getField());
        ResourceBuilder builder = (new ModelBuilder()).instance()
                                                        .addProperty(R2RMLUtils.RR.ontology().column,
                                                                     theDialect.getCalciteDialect().quoteIdentifier(fieldName));
        // IRI and blank-node types are written as rr:termType, every other type as rr:datatype;
        // the language map is not written.
        if (this.mType == R2RMLUtils.RR.ontology().IRI || this.mType == R2RMLUtils.RR.ontology().BlankNode) {
            builder.addProperty(R2RMLUtils.RR.ontology().termType, this.mType);
        }
        else {
            builder.addProperty(R2RMLUtils.RR.ontology().datatype, this.mType);
        }
        return builder;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ColumnTermMap.class, mColumn, mType, mLang);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof ColumnTermMap) {
            ColumnTermMap aTermMap = (ColumnTermMap) theObj;
            // mColumn is compared with equals directly, so it must be non-null; type and language
            // are compared null-safely.
            return mColumn.equals(aTermMap.mColumn) &&
                   Objects.equal(mType, aTermMap.mType) &&
                   Objects.equal(mLang, aTermMap.mLang);
        }
        return false;
    }

    private static class ColumnGenerator implements ValueGenerator.StringGenerator {

        private final String baseIRI;

        private final int column;

        public ColumnGenerator(String baseIRI, int column) {
            this.baseIRI = baseIRI;
            this.column = column;
        }

        @Override
        public String generate(ResultSet resultSet) throws SQLException {
            String value = resultSet.getString(this.column);
            // A null cell yields null. With a base IRI, a value without a colon is prefixed: base
            // B and value 42 give B42, while a value such as a:b is kept as is.
            return value == null
                    ? null
                    : baseIRI != null && !value.contains(":")
                        ? baseIRI + value
                        : value;
        }

        @Override
        public int column() {
            return column;
        }

        @Override
        public String toString() {
            return "{" +this.column+"}";
        }
    }
}
