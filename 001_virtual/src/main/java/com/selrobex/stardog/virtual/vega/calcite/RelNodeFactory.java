/*
 * Copies a relational expression tree from the bottom up. copyRelNode first copies every input
 * recursively and then rebuilds the node itself. Scans and values are recreated against the
 * cluster held by the factory. Each Project, Filter, Join, Aggregate, Sort, Union, Intersect and
 * Minus is recreated as its Logical counterpart over the copied inputs, so it ends up in whatever
 * cluster those inputs carry. Any other kind of node falls back to its own copy method over the
 * copied inputs.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import com.selrobex.stardog.virtual.vega.ValuesTranslator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;

/**
 * Copies relational expressions into one cluster, so that a plan built elsewhere (e.g. the query of a mapping) can be
 * used in a context that must not share its planner and metadata with other threads.
 */
public class RelNodeFactory {

	private final RelOptCluster mCluster;

	public RelNodeFactory(RelOptCluster theCluster) {
		mCluster = theCluster;
	}

	/**
	 * The leaves are rebuilt in this factory's cluster; the nodes above take the cluster of their copied inputs. A node
	 * of another kind is copied over its copied inputs.
	 */
	public RelNode copyRelNode(RelNode theRel) {
		// Inputs are copied before the node is examined, so the recursion reaches the leaves
		// first; the leaf branches below do not use this list.
		List<RelNode> aInputs = theRel.getInputs().stream().map(this::copyRelNode).collect(Collectors.toList());

		if (theRel instanceof JdbcTableScan) {
			// The new scan reuses the JDBC table it carries, so it equals the old scan, because
			// equality of JdbcTableScan compares only that table.
			return new JdbcTableScan(mCluster, theRel.getTable(), ((JdbcTableScan) theRel).getJdbcTable());
		}
		else if (theRel instanceof ValuesTranslator.EmptyTableScan) {
			// Rebuilt from the cluster alone.
			return new ValuesTranslator.EmptyTableScan(mCluster);
		}
		else if (theRel instanceof LogicalTableScan) {
			return LogicalTableScan.create(mCluster, theRel.getTable());
		}
		else if (theRel instanceof Values) {
			// Row type and tuples are reused as they are; only the cluster changes.
			return LogicalValues.create(mCluster, theRel.getRowType(), ((Values) theRel).getTuples());
		}
		else if (theRel instanceof Project) {
			return LogicalProject.create(aInputs.get(0), ((Project) theRel).getProjects(), theRel.getRowType());
		}
		else if (theRel instanceof Filter) {
			// The correlation variables are passed as an immutable copy of the original set.
			return LogicalFilter.create(aInputs.get(0), ((Filter) theRel).getCondition(), ImmutableSet.copyOf(theRel.getVariablesSet()));
		}
		else if (theRel instanceof Join) {
			Join aJoin = (Join) theRel;
			// The copied left and right inputs keep their order, so the field positions used by
			// the condition still line up; the semi-join flag and the system fields are carried
			// over.
			return LogicalJoin.create(aInputs.get(0), aInputs.get(1), aJoin.getCondition(), aJoin.getVariablesSet(), aJoin.getJoinType(),
			                          aJoin.isSemiJoinDone(), ImmutableList.copyOf(aJoin.getSystemFieldList()));
		}
		else if (theRel instanceof Aggregate) {
			Aggregate aAggregate = (Aggregate) theRel;
			// The group set, the group sets and the aggregate calls are passed unchanged and still
			// refer to input fields by position.
			return LogicalAggregate.create(aInputs.get(0), aAggregate.getGroupSet(), aAggregate.getGroupSets(), aAggregate.getAggCallList());
		}
		else if (theRel instanceof Sort) {
			Sort aSort = (Sort) theRel;
			// The original collation and the offset and fetch expressions are reused.
			return LogicalSort.create(aInputs.get(0), aSort.getCollation(), aSort.offset, aSort.fetch);
		}
		else if (theRel instanceof Union) {
			// Inputs stay in order, and the all flag keeps UNION ALL apart from UNION; the same
			// holds for the two set operations below.
			return LogicalUnion.create(aInputs, ((Union) theRel).all);
		}
		else if (theRel instanceof Intersect) {
			return LogicalIntersect.create(aInputs, ((Intersect) theRel).all);
		}
		else if (theRel instanceof Minus) {
			return LogicalMinus.create(aInputs, ((Minus) theRel).all);
		}

		// Fallback for node kinds not listed above: the node's own copy over the copied inputs,
		// keeping its traits. For example, TableExpressionQuery.copy takes the cluster of its
		// first copied input.
		return theRel.copy(theRel.getTraitSet(), aInputs);
	}
}
