package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.rdf.model.StardogValueFactory.Datatype;
import com.selrobex.stardog.plan.ValuesPlanNode;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.vega.calcite.EmptySchema;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.openrdf.model.Value;

/**
 * Translates VALUES clauses to SQL.
 */
public class ValuesTranslator {
    /**
     * Build a literal SELECT over an empty table.
     */
    static RelNode buildLiteralSelect(RelBuilderContext theRelBldCtx,
                                      final Stream<Value> row,
                                      final List<String> fieldNames) {
        // Each value becomes a literal, in stream order, so the i-th literal is paired with the
        // i-th entry of fieldNames.
        final List<RexNode> values = row
                .map(v -> RelUtil.valueToRexLiteral(theRelBldCtx, v))
                .collect(Collectors.toList());

        // The empty scan only gives the projection a source. The row's content comes entirely from
        // the projected literals.
        return theRelBldCtx.mRelBuilder
            .push(new EmptyTableScan(theRelBldCtx.getCluster()))
            .project(values, fieldNames)
            .build();
    }

    /**
     * Determine the types of each column from the given list of indices in {@code theVars}. The types are taken from
     * the {@link Value}s of the first {@link ValuesPlanNode.Bindings} in theBindings. If the values at an index do not
     * all have the same type, the index is left out of the map.
     * @param theBindings The Bindings to be given SQL types.
     * @param theVars The indices of the values in each Bindings to use to derive the type.
     * @return A map of column index to type
     */
    private static Map<Integer, Datatype> getBindingsTypes(final ImmutableList<ValuesPlanNode.Bindings> theBindings,
                                                           final List<Integer> theVars) {
        // A column keeps its type only while every row agrees with the first row. For example,
        // with the values 1, 2 and "a" the column is dropped. Once an index is removed it is never
        // added back, because later rows only remove entries.
        final Map<Integer, Datatype> varToType = new HashMap<>();

        final Function<Value, Datatype> getType = val -> VarTypeTermMap.typeOf(ExprToRexNode.valueType(val));

        // The flag is held in a mutable holder because a lambda cannot assign to a local variable.
        final MutableBoolean firstRow = new MutableBoolean(true);
        theBindings.forEach(row -> {
            // the first row gives the types for all variables
            if (firstRow.isTrue()) {
                firstRow.setFalse();
                theVars.forEach(v -> {
                    varToType.put(v, getType.apply(row.get(v)));
                });
            }
            // check if each variable has the current type
            else {
                theVars.forEach(v -> {
                    final Datatype type = getType.apply(row.get(v));
                    // The containsKey guard keeps a removed index removed. Datatype is an enum, so
                    // identity comparison is enough.
                    if (varToType.containsKey(v) && type != varToType.get(v)) {
                        varToType.remove(v);
                    }
                });
            }
        });
        return varToType;
    }

    private static RelQuery translateValues(final RelBuilderContext theRelBldCtx,
                                            ImmutableList<ValuesPlanNode.Bindings> theBindings,
                                            final List<Integer> theVars,
                                            final boolean convertUnknownTypeToString,
                                            BiFunction<Stream<List<RexLiteral>>,List<String>,RelNode> relNodeBuilder) {
        // Column layout: a typed variable gets one column, VAL_x, and an untyped one gets two,
        // VAL_x then TYPE_x. For example, with a typed and b untyped the columns are VAL_a=0,
        // VAL_b=1 and TYPE_b=2.
        final Map<Integer, Datatype> varToType = getBindingsTypes(theBindings, theVars);
        final List<String> fieldNames = new ArrayList<>();

        // Create the TermMaps for the values
        final ImmutableMap.Builder<Variable, TermMap> varBindings = ImmutableMap.builder();
        theVars.forEach( (var) -> {

            // add a field to correspond to this variable
            fieldNames.add("VAL_" + theRelBldCtx.getVarName(var));

            // If the type is known, use the known type, otherwise add a type column to keep track of the type
            if (varToType.containsKey(var)) {
                // size() - 1 is the index of the VAL_ name just added above.
                varBindings.put(Expressions.variable(var), new ColumnTermMap(new FieldRef(0, fieldNames.size() - 1,
                    RelUtil.rdfTypeToSqlType(theRelBldCtx, varToType.get(var))), varToType.get(var).iri()));
            }
            else {
                // The value column is the VAL_ name already added. The type column takes the next
                // index, so TYPE_ must be appended only after both indices are computed.
                final FieldRef valField = new FieldRef(0, fieldNames.size() - 1,
                    theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255));
                final FieldRef typeField = new FieldRef(0, fieldNames.size(),
                    theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER));

                // add a type field to keep track of the type
                fieldNames.add("TYPE_" + theRelBldCtx.getVarName(var));

                varBindings.put(Expressions.variable(var),
                    new VarTypeTermMap(typeField, valField));
            }
        });

        // write a tuple of values to a list of SQL values, adding in extra columns as necessary for type columns
        Function<ValuesPlanNode.Bindings,List<RexLiteral>> buildProjectionSource = bindings -> theVars.stream().flatMap(var -> {

            final RexLiteral valExpr = (RexLiteral) RelUtil.valueToRexLiteral(theRelBldCtx, bindings.get(var));

            // if the type is known, don't include a type column
            if (varToType.containsKey(var)) {
                return Stream.of(valExpr);
            }
            // otherwise include a type column that keeps track of the type
            else {
                // The value comes before its type, matching the VAL_/TYPE_ order in fieldNames.
                // The type column holds the Datatype ordinal that VarTypeTermMap turns back into a
                // Datatype when reading results.
                return Stream.of(
                    convertUnknownTypeToString && bindings.get(var) != null
                        ? theRelBldCtx.literal(bindings.get(var).stringValue())
                        : valExpr,
                    (RexLiteral) theRelBldCtx.mRelBuilder.literal(VarTypeTermMap.typeOf(ExprToRexNode.valueType(
                        bindings.get(var))).ordinal()));
            }
        }).collect(Collectors.toList());
        
        // This stream is lazy and is consumed once by relNodeBuilder.
        final Stream<List<RexLiteral>> valTuplesStream = theBindings.stream().map(buildProjectionSource);

        return new SimpleRelQuery(theRelBldCtx,
                relNodeBuilder.apply(valTuplesStream, fieldNames),
                varBindings.build());
    }

    private static RelQuery translateToUnionOfLiteralSelects(final RelBuilderContext theRelBldCtx,
                                                 ImmutableList<ValuesPlanNode.Bindings> theBindings,
                                                 List<Integer> theVars) {
        // Each row becomes its own projection, and the projections are joined with UNION ALL, so
        // duplicate rows are kept. get() relies on the non-empty check in translate.
        BiFunction<Stream<List<RexLiteral>>,List<String>,RelNode> valuesTuplesToUnion = (valTuples,fieldNames) -> {
            return valTuples
                .map(vals -> {
                    return theRelBldCtx.mRelBuilder
                        .push(new EmptyTableScan(theRelBldCtx.getCluster()))
                        .project(vals, fieldNames)
                        .build();
                })
                .reduce((x,y) -> theRelBldCtx.mRelBuilder.push(x).push(y).union(true).build())
                .get();
        };

        return translateValues(theRelBldCtx, theBindings, theVars, true, valuesTuplesToUnion);
    }
    private static RelQuery translateToValuesList(final RelBuilderContext theRelBldCtx,
                                                 ImmutableList<ValuesPlanNode.Bindings> theBindings,
                                                 List<Integer> theVars) {
        // This yields the same type map that translateValues computes, so the row type built here
        // lines up with the tuple layout.
        final Map<Integer, Datatype> varToType = getBindingsTypes(theBindings, theVars);

        BiFunction<Stream<List<RexLiteral>>,List<String>,RelNode> valueTuplesToSqlValues = (valTuplesStream,fieldNames) -> {
            final List<List<RexLiteral>> valTuples = valTuplesStream.collect(Collectors.toList());

            final RelDataTypeFactory.FieldInfoBuilder valuesType = theRelBldCtx.getCluster().getTypeFactory().builder();
            // fieldsPos walks the same layout as fieldNames: one position for a typed variable and
            // two for an untyped one.
            final MutableInt fieldsPos = new MutableInt(0);
            theVars.forEach(var -> {
                if (varToType.containsKey(var)) {

                    // A typed column takes its SQL type from the first row's literal.
                    valuesType.add(fieldNames.get(fieldsPos.getValue()), valTuples.get(0).get(fieldsPos.getValue()).getType());
                    fieldsPos.increment();

                }
                else {
                    // Untyped columns are VARCHAR(255) plus an INTEGER type column, matching the
                    // FieldRef types given in translateValues.
                    valuesType.add(fieldNames.get(fieldsPos.getValue()),
                        theRelBldCtx.mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255));
                    fieldsPos.increment();
                    valuesType.add(fieldNames.get(fieldsPos.getValue()),
                        theRelBldCtx.mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER));
                    fieldsPos.increment();
                }
            });

            return theRelBldCtx.mRelBuilder.values(valTuples, valuesType.build()).build();
        };

        // true turns untyped values into their string form so that every row fits the VARCHAR
        // value column.
        return translateValues(theRelBldCtx, theBindings, theVars, true, valueTuplesToSqlValues);
    }

    /**
     * Translate a VALUES clause to SQL. It will determine if it can use a VALUES list or a series of Literal SELECTs UNIONed.
     */
    public static RelQuery translate(final RelBuilderContext theRelBldCtx, final ValuesPlanNode theNode) {

        // At least one row is needed because column types come from the first row, and the union
        // path calls get() on a reduce.
        Preconditions.checkArgument(theNode.getBindings().size() > 0,
                      "VALUES must have at least one binding in virtual graph query");

        final List<Integer> vars = Lists.newArrayList(theNode.getVars());

        if (theRelBldCtx.mDialect.supportsValuesList()) {
            return translateToValuesList(theRelBldCtx, theNode.getBindings(), vars);
        }
        else {
            return translateToUnionOfLiteralSelects(theRelBldCtx, theNode.getBindings(), vars);
        }
    }


    /**
     * An empty table. This is used to select literal values from.
     */
    public static class EmptyTableScan extends TableScan {
        public EmptyTableScan(final RelOptCluster cluster) {
            // The table's row type has no fields, so it serves only as a source for projected
            // literals.
            super(cluster, RelTraitSet.createEmpty(),
                new RelOptAbstractTable(EmptySchema.INSTANCE,
                    "vega_EmptyTableScan",
                    cluster.getTypeFactory().builder().build()) {
                });
        }
    }
}
