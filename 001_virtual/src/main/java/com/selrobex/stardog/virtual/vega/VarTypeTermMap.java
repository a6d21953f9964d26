package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.StardogValueFactory.Datatype;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.calcite.rex.RexNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

/***
 * The class represents a {@link TermMap} for a VALUES column where any type of literal or IRI can be assigned to the
 * column and the type of the value assigned should be preserved. In the generated SQL there are two columns: one for
 * the value and one for its type (specified as the integer ordinal of its datatype).
 */
public class VarTypeTermMap implements TermMap {
    /**
     * The {@link FieldRef} used for the type column
     */
    private final FieldRef mTypeField;

    /**
     * The {@link FieldRef} used for the value column
     */
    private final FieldRef mValueField;

    /**
     * Construct a TermMap with one column for the type and one column for the value.
     */
    public VarTypeTermMap(FieldRef typeField, FieldRef valueField) {
        mTypeField = typeField;
        mValueField = valueField;
    }

    public FieldRef getTypeField() {
        return mTypeField;
    }

    public FieldRef getValueField() {
        return mValueField;
    }


    @Override
    public IRI getDataType() {
        // There is no single datatype here, since each row carries its own in the type column.
        return null;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // The type field comes first, and mapFieldRefs keeps that order.
        return Lists.newArrayList(mTypeField, mValueField);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // when the term has form [[Type, Value]], it could be compared with any value since any value could be assigned
        // to this term map
        return fieldConstraints.addConstantEquality(mValueField, theValue);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        // when the term has form [[Type, Value]], it could be compared with any term map since any
        // value could be assigned to this term map. It should be sufficient to just compare the
        // value columns.
        if (other instanceof VarTypeTermMap) {
            VarTypeTermMap otherVarType = (VarTypeTermMap) other;
            // Two VALUES-style maps are matched on their value columns only.
            return fieldConstraints.addFieldEquality(mValueField, otherVarType.getValueField());
        }
        else if (other instanceof ColumnTermMap) {
            ColumnTermMap otherCol = (ColumnTermMap) other;
            return fieldConstraints.addFieldEquality(mValueField, otherCol.getColumn());
        }
        else if (other instanceof ConstantTermMap) {
            return fieldConstraints.addConstantEquality(mValueField, ((ConstantTermMap) other).getConstant());
        }
        else {
            // For any other kind of term map, equality falls back to an opaque SQL comparison
            // against the value column.
            return fieldConstraints.addOpaqueConstraint(
                theRelBldCtx.mRelBuilder.equals(mValueField, other.toSql(theRelBldCtx)));
        }
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        // In SQL this term is just the value column.
        return mValueField;
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, boolean thePercentEncode, String theBaseIRI) {
        // Both columns are read as strings, and the type string is parsed back into a Datatype
        // ordinal.
        return new VarTypeValueGenerator(
            theDict,
            new ColumnTermMap(mTypeField).createStringGenerator(theBaseIRI),
            new ColumnTermMap(mValueField).createStringGenerator(theBaseIRI));
    }

    @Override
    public TermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        return new VarTypeTermMap(f.apply(mTypeField),
            f.apply(mValueField));
    }

    public static Datatype typeOf(final IRI type) {
        // IRIs and blank nodes both map to ANYURI, so both are read back as IRIs.
        if (type.equals(R2RMLUtils.RR.ontology().IRI) || type.equals(R2RMLUtils.RR.ontology().BlankNode)) {
            return Datatype.ANYURI;
        }
        else {
            return Datatype.of(type);
        }
    }

    @Override
    public String toString() {
        return "VARTYPE(type={" + mTypeField + "}, value={" + mValueField + "})";
    }
    @Override
    public int hashCode() {
        // Including the class keeps the hash apart from other term maps built over the same
        // fields.
        return Objects.hashCode(VarTypeTermMap.class,
            mTypeField,
            mValueField);
    }
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof VarTypeTermMap) {
            final VarTypeTermMap other = (VarTypeTermMap)theObj;
            return mTypeField.equals(other.mTypeField) &&
                mValueField.equals(other.mValueField);
        }
        else {
            return false;
        }
    }


    private static class VarTypeValueGenerator implements ValueGenerator {

        private MappingDictionary mDict;
        private StringGenerator mTypeGen;
        private StringGenerator mValueGen;

        public VarTypeValueGenerator(MappingDictionary theDict, StringGenerator theTypeGen, StringGenerator theValueGen) {
            mDict = theDict;
            mTypeGen = theTypeGen;
            mValueGen = theValueGen;
        }

        @Override
        public Value generateValue(final ResultSet resultSet) throws SQLException {
            final String aValueString = mValueGen.generate(resultSet);
            // A null value means the variable is unbound, and then the type column is not read.
            if (aValueString == null) {
                return null;
            }
            final String typeString = mTypeGen.generate(resultSet);
            if (typeString == null) {
                // A non-null value must come with a type.
                throw new IllegalArgumentException("Type cannot be null");
            }
            try {
                final Integer typeId = Integer.valueOf(typeString);
                // The number is the ordinal written by ValuesTranslator, so writing and reading
                // depend on the same Datatype order. A non-numeric or out-of-range type ends in
                // the IllegalArgumentException below.
                final Datatype type  = Datatype.values()[typeId];
                if (type == Datatype.ANYURI) {
                    return StardogValueFactory.instance().createIRI(aValueString);
                }
                else {
                    return StardogValueFactory.instance().createLiteral(aValueString, type);
                }
            }
            catch (Exception e) {
                throw new IllegalArgumentException("Unknown type: " + typeString, e);
            }
        }

        @Override
        public long generate(ResultSet resultSet) throws SQLException {
            final Value v = generateValue(resultSet);
            if (v == null) {
                // 0 stands for an unbound value.
                return 0L;
            }
            else {
                return mDict.add(v);
            }
        }
    }
}
