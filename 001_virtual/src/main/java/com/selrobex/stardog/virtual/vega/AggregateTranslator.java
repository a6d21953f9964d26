package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.stardog.plan.aggregates.Aggregate;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.rules.AggregateProjectMergeRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

/**
 * Translate a single SPARQL aggregation operation over a relational query.
 * <p>
 * This class returns a relational query which is a grouping of the relational query of the aggregation's only
 * argument. The grouping is determined by the grouping vars.
 */
public class AggregateTranslator {

      private static final ImmutableMap<String, SqlAggFunction> AGG_TO_SQL = ImmutableMap.<String, SqlAggFunction>builder()
            .put("COUNT", SqlStdOperatorTable.COUNT)
            .put("SUM", SqlStdOperatorTable.SUM)
            .put("MIN", SqlStdOperatorTable.MIN)
            .put("MAX", SqlStdOperatorTable.MAX)
            .build();

      private final RelBuilderContext mRelBldCtx;

      /**
       * Variables that we are grouping by.
       */
      private final ImmutableSet<Integer> groupVars;

      /**
       * Aggregates themselves. We collect each aggregate operation and translated to a RelBuilder aggregate method.
       */
      private final ImmutableMap<Integer, Aggregate> aggregates;

      /**
       * Relational query over which the aggregation will be calculated.
       */
      private final RelQuery arg;

      /**
       * List of fields that we're grouping by.
       */
      private final ImmutableList<FieldRef> mKeyFields;

      /**
       * Bindings of SPARQL variables to term maps in this new aggregated query.
       */
      private Map<Variable, TermMap> mNewBindingsMap;

      private List<RelBuilder.AggCall> mSqlAggregates = new ArrayList<>();

      public AggregateTranslator(RelBuilderContext theRelBldCtx, ImmutableSet<Integer> theGroupVars, ImmutableMap<Integer, Aggregate> theAggregates, RelQuery theArg) {
          mRelBldCtx = theRelBldCtx;
          groupVars = theGroupVars;
          aggregates = theAggregates;
          arg = theArg;
          // Every grouping variable must be bound in arg. Key fields follow groupVars iteration
          // order, and each variable contributes all of its field refs. Two grouping variables
          // over the same field make the position map below fail on a duplicate key.
          mKeyFields = groupVars.stream().map(Expressions::variable).map(arg.getVarBindings()::get).flatMap(tm -> tm.getFieldRefs().stream())
              .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
          // After aggregation, previous join conditions among the query's field are lost.  So the only variable bindings
          // that are of value are those over the aggregation's grouping vars.
          Map<Integer, Integer> newFieldPositions = IntStream.range(0, mKeyFields.size()).boxed()
              .collect(Collectors.toMap(Functional.compose(FieldRef::getField, mKeyFields::get), Function.identity()));
          // Old field indexes are renumbered to their position among the key fields. For example,
          // key fields on old fields 4 and 1 become 0 and 1. Only grouping variables keep a
          // binding here; aggregate results are added as they are translated.
          mNewBindingsMap = new HashMap<>(Maps.filterKeys(Maps.transformValues(arg.getVarBindings(), TermMap.liftOverFieldRefs(FieldRef.liftOverField(newFieldPositions::get))::apply),
                                            k -> groupVars.contains(k.getName())));
      }

      /**
       * The output field of each aggregate is set by the order in which it is appended to
       * mSqlAggregates.
       */
      private void translateIndividualAggregate(Integer var, Aggregate agg) {
          // Only COUNT, SUM, MIN and MAX translate. Any other name fails with a
          // NullPointerException carrying this message.
          SqlAggFunction aggFunction = Preconditions.checkNotNull(AGG_TO_SQL.get(agg.getName()), "Cannot translate aggregate: " + agg);
          List<RexNode> args;
          // A single "*" argument, as in COUNT(*), becomes an empty argument list.
          if (agg.getArgs().size() == 1 && "*".equals(agg.getArgs().get(0).toString())) {
              args = new ArrayList<>();
          }
          else {
              // This is a lazy Guava view, so the arguments are translated again each time the
              // list is read here and below.
              args = Lists.transform(agg.getArgs(),
                                                 expr -> ExprToRexNode.translate(mRelBldCtx, expr, arg.getVarBindings()::get));
          }
          // The inferred type sets both the result field's type and its XSD datatype. The result
          // index is the key count plus the aggregates already added. For example, 2 key fields
          // and one earlier aggregate put this one at index 3.
          RelDataType aReturnType = aggFunction.inferReturnType(mRelBldCtx.getCluster().getTypeFactory(),
                                                                Lists.transform(args, RexNode::getType));
          // Answer binding for field index that starts the block of aggregates in the relbuilder AggregateNode
          mNewBindingsMap.put(Expressions.variable(var), new ColumnTermMap(new FieldRef(0, mKeyFields.size() + mSqlAggregates.size(),
                                                                               aReturnType),
                                                            R2RMLUtils.JDBC_TO_XSD_TYPES.get(aReturnType.getSqlTypeName().getJdbcOrdinal())));
          String aNewFieldName = mRelBldCtx.normalizeUnquotedFieldName(mRelBldCtx.getVarName(var));
          RelBuilder.AggCall aggNode = mRelBldCtx.mRelBuilder.aggregateCall(aggFunction, agg.isDistinct(), false, null,
                                                                 aNewFieldName, args);
          // Appending only after the binding is made keeps the index computed above equal to this
          // call's position.
          mSqlAggregates.add(aggNode);
      }

    /**
     * Call once per instance. Each call appends to the aggregate calls and bindings, so a second
     * call would add every aggregate again.
     */
    public RelQuery translate() {
          // Make the arg-relNode to be the top of the RelNode stack, then call individual translations.
          mRelBldCtx.mRelBuilder.push(arg.getRelNode());
          // Aggregate calls are built while arg's relational node is on top of the builder stack.
          aggregates.forEach(this::translateIndividualAggregate);
          // Do the grouping
          mRelBldCtx.mRelBuilder.aggregate(mRelBldCtx.mRelBuilder.groupKey(this.mKeyFields), mSqlAggregates);
          // build() pops the new aggregate node. The merge rule then folds a projection directly
          // beneath the aggregate into it.
          return new SimpleRelQuery(mRelBldCtx, mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(), AggregateProjectMergeRule.INSTANCE), mNewBindingsMap);
      }
}
