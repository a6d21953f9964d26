package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Project;

/**
 * Merges two stacked projects into one. Unlike Calcite's ProjectMergeRule the merged project keeps the upper project's
 * row type as it is: its field names, and the casts and typed nulls that make the branches of a union agree, are never
 * simplified away, and it is never replaced by its input.
 */
public class VegaProjectMergeRule extends RelOptRule {

	public static final VegaProjectMergeRule INSTANCE = new VegaProjectMergeRule();

	private VegaProjectMergeRule() {
		super(operand(Project.class, operand(Project.class, any())), "VegaProjectMergeRule");
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		Project aTop = call.rel(0);
		Project aBottom = call.rel(1);

		call.transformTo(aTop.copy(aTop.getTraitSet(), aBottom.getInput(),
		                           RelOptUtil.pushPastProject(aTop.getProjects(), aBottom), aTop.getRowType()));
	}
}
