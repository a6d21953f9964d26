package com.selrobex.stardog.virtual.vega.calcite;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

/**
 * Moves a project below the sort beneath it, so the ORDER BY ends up in the outer select. This is only done when the
 * project keeps every sort key as a plain column; the sort keys are then renumbered to the project's columns.
 */
public class ProjectSortTransposeRule extends RelOptRule {

	public static final ProjectSortTransposeRule INSTANCE = new ProjectSortTransposeRule();

	private ProjectSortTransposeRule() {
		super(operand(Project.class, operand(Sort.class, any())), "VegaProjectSortTransposeRule");
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		Project aProject = call.rel(0);
		Sort aSort = call.rel(1);

		List<RelFieldCollation> aFieldCollations = new ArrayList<>();
		for (RelFieldCollation aFieldCollation : aSort.getCollation().getFieldCollations()) {
			int aTarget = projectedIndex(aProject.getProjects(), aFieldCollation.getFieldIndex());
			if (aTarget < 0) {
				return;
			}
			aFieldCollations.add(aFieldCollation.copy(aTarget));
		}

		RelCollation aCollation = RelCollationTraitDef.INSTANCE.canonize(RelCollations.of(aFieldCollations));
		RelNode aNewProject = aProject.copy(aProject.getTraitSet(), aSort.getInput(), aProject.getProjects(), aProject.getRowType());
		call.transformTo(aSort.copy(aSort.getTraitSet().replace(aCollation), aNewProject, aCollation, aSort.offset, aSort.fetch));
	}

	private static int projectedIndex(List<RexNode> theProjects, int theField) {
		for (int i = 0; i < theProjects.size(); i++) {
			if (theProjects.get(i) instanceof RexInputRef && ((RexInputRef) theProjects.get(i)).getIndex() == theField) {
				return i;
			}
		}
		return -1;
	}
}
