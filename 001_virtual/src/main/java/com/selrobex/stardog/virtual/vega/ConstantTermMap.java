/*
 * TermMap for a fixed RDF value (an IRI, blank node or built-in literal) that never reads a
 * column. Unification is decided purely by comparing values, so it never adds field constraints
 * itself; against a non-constant map it defers to that map. In SQL it renders as a literal, and as
 * a value generator it returns the same value and dictionary id for every row. The constructor's
 * literal check is what lets getDataType and unifies cast to StardogBuiltInLiteral.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.rdf.model.StardogBuiltInLiteral;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.filter.ExpressionEvaluationException;
import com.selrobex.stardog.plan.filter.LiteralComparator;
import com.selrobex.stardog.plan.filter.expr.Compare;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * A {@link TermMap} for a single constant IRI, blank node or literal value.
 */
public class ConstantTermMap implements PrimitiveTermMap {

    /**
     * The value every generated row carries.
     */
    private final Value mConstant;

    public ConstantTermMap(Value theConstant) {
        if (theConstant instanceof Literal) {
            // Any literal that is not a StardogBuiltInLiteral is rejected with
            // IllegalArgumentException.
            Preconditions.checkArgument(theConstant instanceof StardogBuiltInLiteral);
        }

        mConstant = theConstant;
    }

    public Value getConstant() {
        return mConstant;
    }

    @Override
    public String toString() {
        return String.format("CONSTANT(%s)", mConstant.toString().replaceAll("<http://www.w3.org/2001/XMLSchema#(\\w+)>", "xsd:$1"));
    }

    @Override
    public TermMap.TermMapType getType() {
        return TermMap.TermMapType.CONSTANT;
    }

    @Override
    public IRI getDataType() {
        // IRIs and blank nodes report the R2RML term-type IRIs, and literals report their own
        // datatype.
        if (mConstant instanceof IRI) {
            return R2RMLUtils.RR.ontology().IRI;
        } else if (mConstant instanceof BNode) {
            return R2RMLUtils.RR.ontology().BlankNode;
        } else {
            return ((StardogBuiltInLiteral) mConstant).getDatatype();
        }
    }

    @Override
    public boolean unifies(Value val) {
        // Literals are compared with LiteralComparator.EXTENDED under EQ rather than equals. An
        // evaluation failure counts as not unifying.
        if (isLiteral() && val instanceof StardogBuiltInLiteral) {
            try {
                return LiteralComparator.EXTENDED.compare((Literal) mConstant,
                                                          (StardogBuiltInLiteral) val,
                                                          Compare.Op.EQ);
            } catch (ExpressionEvaluationException theE) {
                return false;
            }
        }

        // Non-literals, and values that are not built-in literals, fall back to plain equality.
        return mConstant.equals(val);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // A constant is fixed, so nothing is added to the constraints builder.
        return unifies(theValue);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        // Two constants compare value to value. Otherwise the other map is asked to match this
        // constant, which lets it record constraints on its own fields.
        if (other instanceof ConstantTermMap) {
            return compareTo(theRelBldCtx, ((ConstantTermMap)other).getConstant(), fieldConstraints);
        } else {
            return other.compareTo(theRelBldCtx, mConstant, fieldConstraints);
        }
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        return RelUtil.valueToRexLiteral(theRelBldCtx, mConstant);
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect,
                                               final MappingDictionary theDict,
                                               final boolean thePercentEncode,
                                               final String theBaseIRI) {
        // need to add to the dictionary directly
        final long id = theDict.add(mConstant);

        // The constant is added to the dictionary once, when the generator is created. Each row
        // then returns that same id and value without reading the result set.
        return new ValueGenerator() {

            @Override
            public Value generateValue(ResultSet resultSet) throws SQLException {
                return mConstant;
            }

            @Override
            public long generate(ResultSet resultSet) throws SQLException {
                return id;
            }

            @Override
            public String toString() {
                return mConstant.stringValue();
            }
        };
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        // Serialized as an rr:constant property holding the value.
        return new ModelBuilder().instance().addProperty(R2RMLUtils.RR.ontology().constant, mConstant);
    }

    @Override
    public int hashCode() {
        // The class is mixed into the hash so that it differs from the hash of the bare value.
        return Objects.hashCode(ConstantTermMap.class, mConstant);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof ConstantTermMap) {
            ConstantTermMap aTermMap = (ConstantTermMap) theObj;
            // Equality uses Value.equals, not unifies, so two literals that unify may still be
            // unequal term maps.
            return mConstant.equals(aTermMap.mConstant);
        } else {
            return false;
        }
    }
}
