package com.selrobex.stardog.virtual.vega.calcite;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

/**
 * Pushes a filter into, or below, the join beneath it. A filter over an inner join becomes part of the join condition,
 * so the SQL stays one flat join instead of joining filtered sub-queries. Over an outer join the filter is pushed
 * below where that keeps its meaning, as Calcite's FILTER_ON_JOIN does, but the outer join is never made an inner one:
 * the left joins that OPTIONAL was translated into stay as they were built.
 */
public class FilterJoinRule extends org.apache.calcite.rel.rules.FilterJoinRule {

	public static final FilterJoinRule FILTER_ON_JOIN = new FilterJoinRule();

	private FilterJoinRule() {
		super(operand(Filter.class, operand(Join.class, any())), "VegaFilterJoinRule", false,
		      RelFactories.LOGICAL_BUILDER, TRUE_PREDICATE);
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		Filter aFilter = call.rel(0);
		Join aJoin = call.rel(1);

		if (aJoin.getJoinType() == JoinRelType.INNER) {
			RexNode aCondition = RexUtil.composeConjunction(aJoin.getCluster().getRexBuilder(),
			                                                ImmutableList.of(aJoin.getCondition(), aFilter.getCondition()), false);
			call.transformTo(aJoin.copy(aJoin.getTraitSet(), aCondition, aJoin.getLeft(), aJoin.getRight(), aJoin.getJoinType(),
			                            aJoin.isSemiJoinDone()));
		}
		else {
			perform(call, aFilter, aJoin);
		}
	}
}
