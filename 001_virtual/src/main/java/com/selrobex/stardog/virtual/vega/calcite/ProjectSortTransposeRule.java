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
		RelNode aTransposed = transpose(call.rel(0), call.rel(1));
		if (aTransposed != null) {
			call.transformTo(aTransposed);
		}
	}

	/**
	 * The sort over the project over the sort's input, or null when the project drops or computes a sort key.
	 */
	public static RelNode transpose(Project theProject, Sort theSort) {
		List<RelFieldCollation> aFieldCollations = new ArrayList<>();
		for (RelFieldCollation aFieldCollation : theSort.getCollation().getFieldCollations()) {
			int aTarget = projectedIndex(theProject.getProjects(), aFieldCollation.getFieldIndex());
			if (aTarget < 0) {
				return null;
			}
			aFieldCollations.add(aFieldCollation.copy(aTarget));
		}

		RelCollation aCollation = RelCollationTraitDef.INSTANCE.canonize(RelCollations.of(aFieldCollations));
		RelNode aNewProject = theProject.copy(theProject.getTraitSet(), theSort.getInput(), theProject.getProjects(), theProject.getRowType());
		return theSort.copy(theSort.getTraitSet().replace(aCollation), aNewProject, aCollation, theSort.offset, theSort.fetch);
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
