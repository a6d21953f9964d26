package com.selrobex.stardog.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;

/**
 * Scan of a table of a JDBC source. Two scans of the same table are equal and have the same
 * digest, so scans can be grouped by their table.
 */
public class JdbcTableScan extends TableScan {

	private final VegaJdbcTable mJdbcTable;

	public JdbcTableScan(RelOptCluster theCluster, RelOptTable theTable, VegaJdbcTable theJdbcTable) {
		super(theCluster, theCluster.traitSetOf(Convention.NONE), theTable);
		mJdbcTable = theJdbcTable;
		// the digest names the table, so scans of the same table are recognised as such before any planner sees them
		recomputeDigest();
	}

	public VegaJdbcTable getJdbcTable() {
		return mJdbcTable;
	}

	@Override
	public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
		return this;
	}

	@Override
	public boolean equals(Object theObj) {
		return theObj instanceof JdbcTableScan && ((JdbcTableScan) theObj).mJdbcTable.equals(mJdbcTable);
	}

	@Override
	public int hashCode() {
		return mJdbcTable.hashCode();
	}
}
