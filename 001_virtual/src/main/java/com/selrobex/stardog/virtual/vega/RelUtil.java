/*
 * Static helpers that convert between Calcite literals and types and RDF values and datatypes,
 * plus small lookups over row types and expressions. valueToRexLiteral and rdfTypeToSqlType turn
 * RDF into SQL using the builder or type factory of the given RelBuilderContext, and
 * rexLiteralToValue converts back.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.rdf.model.StardogBuiltInLiteral;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;
import org.openrdf.model.Value;

public class RelUtil {

	/**
	 * Keyed by field name; Collectors.toMap throws IllegalStateException when two fields share a
	 * name.
	 */
	public static Map<String, RelDataTypeField> namedFields(RelDataType rowType) {
		List<RelDataTypeField> fields = rowType.getFieldList();
		return fields.stream()
			.collect(Collectors.toMap(RelDataTypeField::getName, Function.identity()));
	}

	/**
	 * A table scan gives the parts of its qualified name joined with commas; any other node gives
	 * a fixed placeholder.
	 */
	public static String tableString(RelNode rel) {
		if (rel instanceof TableScan) {
			return Joiner.on(", ").join(rel.getTable().getQualifiedName());
		} else {
			return "<Query EXPR>";
		}
	}

	/**
	 * The visitor is deep, so refs nested inside calls are found too; an input ref that is not a
	 * FieldRef fails with IllegalArgumentException, and duplicate refs collapse in the set.
	 */
	public static Set<FieldRef> fieldsInExpr(RexNode expr) {
		final Set<FieldRef> refs = new HashSet<>();
		expr.accept(new RexVisitorImpl<Void>(true) {
			@Override
			public Void visitInputRef(RexInputRef inputRef) {
				Preconditions.checkArgument(inputRef instanceof FieldRef);
				refs.add((FieldRef)inputRef);
				return null;
			}
		});
		return refs;
	}

	/**
	 * Null becomes a null literal; non-built-in values and unlisted datatypes fall back to a
	 * string literal of their lexical form.
	 */
	public static RexNode valueToRexLiteral(RelBuilderContext theRelBldCtx, Value theValue) {
		if (theValue == null) {
			return theRelBldCtx.literalNull();
		}
		else if (theValue instanceof StardogBuiltInLiteral) {
			StardogBuiltInLiteral aLit = (StardogBuiltInLiteral) theValue;
			switch (aLit.getBuiltInDatatype()) {
				case STRING:
					return theRelBldCtx.literal(aLit.stringValue());
				case BOOLEAN:
					return theRelBldCtx.mRelBuilder.literal(aLit.booleanValue());
				case DECIMAL:
				case DOUBLE:
				case FLOAT:
					// All three floating datatypes go through decimalValue, so they become exact
					// decimal literals.
					return theRelBldCtx.mRelBuilder.literal(aLit.decimalValue());
				case INT:
				case INTEGER:
				case UNSIGNED_INT:
				case NEGATIVE_INTEGER:
				case POSITIVE_INTEGER:
				case NON_NEGATIVE_INTEGER:
				case NON_POSITIVE_INTEGER:
				case SHORT:
				case UNSIGNED_SHORT:
				case LONG:
				case UNSIGNED_LONG:
				case BYTE:
				case UNSIGNED_BYTE:
					return theRelBldCtx.mRelBuilder.literal(aLit.integerValue());
				case DATE:
					return theRelBldCtx.mRelBuilder.getRexBuilder()
						.makeDateLiteral(new DateString(aLit.stringValue()));
				case DATETIME:
				case DATETIMESTAMP:
					return theRelBldCtx.mRelBuilder.getRexBuilder()
						.makeTimestampLiteral(new TimestampString(
								aLit.stringValue().replaceAll("T", " ")),
							9);
				case TIME:
					return theRelBldCtx.mRelBuilder.getRexBuilder()
						.makeTimeLiteral(new TimeString(aLit.stringValue()), 9);
				default:
					return theRelBldCtx.literal(theValue.stringValue());
			}
		}
		else {
			return theRelBldCtx.literal(theValue.stringValue());
		}
	}

	public static Value rexLiteralToValue(RexLiteral rl) {
		// Dispatches on the JDBC type code of the literal's SQL type; codes not listed here, such
		// as date or time, throw.
		switch (rl.getType().getSqlTypeName().getJdbcOrdinal()) {
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.BLOB:
			case Types.CLOB:
			case Types.SQLXML:
			case Types.NCLOB:
				return Values.literal(rl.getValueAs(String.class));
			// Integer-like codes, including BIT and ROWID, are read as Long and typed integer.
			case Types.ROWID:
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				return Values.literal(rl.getValueAs(Long.class), StardogValueFactory.Datatype.INTEGER);
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return Values.literal(rl.getValueAs(BigDecimal.class));
			case Types.BOOLEAN:
				return Values.literal(rl.getValueAs(Boolean.class));
			default:
				throw new IllegalArgumentException("Unable to convert constant '"
					+ rl.toString() + "' due to unrecognized type: " + rl.getType());
		}
	}

	/**
	 * Strings and unlisted datatypes map to VARCHAR(255), all floating datatypes map to
	 * DECIMAL(38, 9), and all integer datatypes map to INTEGER.
	 */
	public static RelDataType rdfTypeToSqlType(RelBuilderContext theRelBldCtx, StardogValueFactory.Datatype type) {
		switch (type) {
			case STRING:
				return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255);
			case BOOLEAN:
				return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.BOOLEAN);
			case FLOAT:
			case DECIMAL:
			case DOUBLE:
				return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.DECIMAL, 38, 9);
			case INT:
			case INTEGER:
			case UNSIGNED_INT:
			case NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case NON_POSITIVE_INTEGER:
			case SHORT:
			case UNSIGNED_SHORT:
			case LONG:
			case UNSIGNED_LONG:
			case BYTE:
			case UNSIGNED_BYTE:
				return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER);
			default:
				return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255);
		}
	}


}
