package com.selrobex.stardog.virtual.vega.calcite;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

/**
 * Moves the filters directly beneath an inner join into the join condition, so the SQL reads
 * {@code A JOIN B ON a.x = b.y AND a.z = 'c'} instead of joining filtered sub-queries.
 */
public class PullFiltersIntoJoin extends RelOptRule {

	public static final PullFiltersIntoJoin INSTANCE = new PullFiltersIntoJoin();

	private PullFiltersIntoJoin() {
		super(operand(Join.class, some(operand(RelNode.class, any()), operand(RelNode.class, any()))), "PullFiltersIntoJoin");
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		Join aJoin = call.rel(0);
		RelNode aLeft = call.rel(1);
		RelNode aRight = call.rel(2);

		if (aJoin.getJoinType() != JoinRelType.INNER || !(aLeft instanceof Filter || aRight instanceof Filter)) {
			return;
		}

		List<RexNode> aConditions = new ArrayList<>();
		aConditions.add(aJoin.getCondition());

		if (aLeft instanceof Filter) {
			aConditions.add(((Filter) aLeft).getCondition());
			aLeft = ((Filter) aLeft).getInput();
		}

		// fields of the right input follow those of the left one in the join's row
		if (aRight instanceof Filter) {
			aConditions.add(RexUtil.shift(((Filter) aRight).getCondition(), aLeft.getRowType().getFieldCount()));
			aRight = ((Filter) aRight).getInput();
		}

		RexNode aCondition = RexUtil.composeConjunction(aJoin.getCluster().getRexBuilder(), aConditions, false);
		call.transformTo(aJoin.copy(aJoin.getTraitSet(), aCondition, aLeft, aRight, aJoin.getJoinType(), aJoin.isSemiJoinDone()));
	}
}
