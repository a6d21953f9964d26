package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.virtual.vega.calcite.ProjectSortTransposeRule;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.LogicalSort;

/**
 * Reshapes the sorts of a finished plan for the dialect: a limit gets an ORDER BY where the
 * dialect wants one, and an ORDER BY below the root projections moves to the root where the
 * dialect only accepts it there.
 */
public class SortNormalizer {

    public static RelNode normalize(VegaSqlDialect theDialect, RelNode theRel) {
        RelNode aRel = theDialect.requiresOrderByForLimit() ? orderLimits(theRel) : theRel;
        return theDialect.requiresOrderByAtRoot() ? hoistSort(aRel) : aRel;
    }

    /**
     * A limit or offset without order is ordered by its first column.
     */
    private static RelNode orderLimits(RelNode theRel) {
        List<RelNode> aInputs = new ArrayList<>();
        theRel.getInputs().forEach(in -> aInputs.add(orderLimits(in)));
        RelNode aRel = aInputs.equals(theRel.getInputs()) ? theRel : theRel.copy(theRel.getTraitSet(), aInputs);

        if (aRel instanceof Sort) {
            Sort aSort = (Sort) aRel;
            if ((aSort.offset != null || aSort.fetch != null) && aSort.getCollation().getFieldCollations().isEmpty()
                && aSort.getRowType().getFieldCount() > 0) {
                return LogicalSort.create(aSort.getInput(), RelCollations.of(0), aSort.offset, aSort.fetch);
            }
        }
        return aRel;
    }

    /**
     * Moves a plain ORDER BY (no limit or offset) up through the projections above it, as long
     * as each sort key is projected as is.
     */
    private static RelNode hoistSort(RelNode theRel) {
        if (!(theRel instanceof Project)) {
            return theRel;
        }
        Project aProject = (Project) theRel;
        RelNode aInput = hoistSort(aProject.getInput());
        RelNode aKept = aInput == aProject.getInput() ? aProject : aProject.copy(aProject.getTraitSet(), aInput, aProject.getProjects(), aProject.getRowType());
        if (!(aInput instanceof Sort) || ((Sort) aInput).offset != null || ((Sort) aInput).fetch != null) {
            return aKept;
        }
        RelNode aHoisted = ProjectSortTransposeRule.transpose(aProject, (Sort) aInput);
        return aHoisted == null ? aKept : aHoisted;
    }
}
