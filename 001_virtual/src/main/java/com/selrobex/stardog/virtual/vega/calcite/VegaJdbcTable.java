/*
 * Describes one JDBC table to Calcite. It holds the row type read by the schema and statistics
 * (keys and possibly a row count) loaded once on first request. When a query names the table, it
 * translates into a JdbcTableScan. Tables sort by their schema, or by their catalog when there is
 * no schema, and then by name.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import com.selrobex.common.base.Pair;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.function.Supplier;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;

/**
 * A table of a JDBC source. It is scanned by a {@link JdbcTableScan} and carries the keys read from the metadata.
 */
public class VegaJdbcTable extends AbstractTable implements TranslatableTable, Comparable<VegaJdbcTable> {

	/**
	 * A null schema-or-catalog sorts before any name, and table names break ties. For example,
	 * (null, T) comes before (a, S), and (a, R) before (a, S). Tables that differ only in catalog
	 * while both have a schema compare as equal.
	 */
	private static final Comparator<VegaJdbcTable> ORDER = Comparator.comparing((VegaJdbcTable t) -> t.schemaTablePair().first,
	                                                                            Comparator.nullsFirst(Comparator.<String>naturalOrder()))
	                                                                 .thenComparing(t -> t.mTable);

	private final String mCatalog;

	private final String mSchema;

	private final String mTable;

	private final RelProtoDataType mRowType;

	/**
	 * Filled on the first getStatistic call and then kept; a SQLException is rethrown unchecked
	 * and, since nothing is cached then, retried on the next call.
	 */
	private final com.google.common.base.Supplier<VegaStatistic> mStatistic;

	VegaJdbcTable(Supplier<Connection> theConnections, String theCatalog, String theSchema, String theTable,
	              RelProtoDataType theRowType, boolean theUseRowCount) {
		mCatalog = theCatalog;
		mSchema = theSchema;
		mTable = theTable;
		mRowType = theRowType;
		mStatistic = Suppliers.memoize(() -> {
			try {
				VegaStatistic aStatistic = VegaStatistic.of(theConnections, mCatalog, mSchema, mTable);
				// the row count of a driver that gives no reliable estimate is left unknown
				return theUseRowCount ? aStatistic
				                      : new VegaStatistic(null, aStatistic.getUniqueKeys(), aStatistic.getPrimaryKey(), aStatistic.getForeignKeys());
			}
			catch (SQLException e) {
				throw Throwables.propagate(e);
			}
		});
	}

	/**
	 * @return (schema, table), where the schema is the catalog for sources without schemas, as foreign keys name them
	 */
	public Pair<String, String> schemaTablePair() {
		// For example, catalog sales with a null schema and table orders give (sales, orders).
		return Pair.create(mSchema == null ? mCatalog : mSchema, mTable);
	}

	@Override
	public RelDataType getRowType(RelDataTypeFactory typeFactory) {
		// The proto re-creates the stored row type in the factory passed in.
		return mRowType.apply(typeFactory);
	}

	@Override
	public VegaStatistic getStatistic() {
		return mStatistic.get();
	}

	@Override
	public RelNode toRel(RelOptTable.ToRelContext context, RelOptTable relOptTable) {
		// Each translation builds a new scan in the query's cluster, which still equals every
		// other scan of this table.
		return new JdbcTableScan(context.getCluster(), relOptTable, this);
	}

	@Override
	public int compareTo(VegaJdbcTable other) {
		return ORDER.compare(this, other);
	}

	@Override
	public String toString() {
		return "VegaJdbcTable {" + schemaTablePair().first + "." + mTable + "}";
	}
}
