/*
 * Builds a Calcite table statistic for one table from JDBC DatabaseMetaData: an estimated row
 * count, unique keys and the primary key as zero-based column bit sets, and imported foreign keys.
 * The factory of opens one connection and reads index info first, which also yields the row count,
 * then column ordinals, then turns unique-index and primary-key column names into bit positions
 * through those ordinals. Foreign keys are grouped by constraint name. An instance only returns
 * the values it was built with, and collations, distribution and referential constraints stay
 * empty or default.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import com.selrobex.common.base.Pair;
import com.selrobex.stardog.virtual.vega.ForeignKey;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelReferentialConstraint;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.lang.mutable.MutableDouble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Extracts useful statistics from table metadata that are used by the Calcite query optimizer.
 *
 * Not all JDBC drivers support cardinality or statistics.
 *
 */
public class VegaStatistic implements Statistic {

	private static final Logger LOGGER = LoggerFactory.getLogger(VegaStatistic.class);

	/**
	 * Null when the driver reported no cardinality in its index info.
	 */
	private final Double mFinalRowCount;

	/**
	 * One bit set per unique index, each holding the zero-based positions of that index's columns.
	 */
	private final List<ImmutableBitSet> mUniqueColBitSets;

	private final ImmutableBitSet mPrimaryKey;

	private final Collection<ForeignKey> mForeignKeys;

	public VegaStatistic(final Double theFinalRowCount, final List<ImmutableBitSet> theUniqueColBitSets,
			final ImmutableBitSet thePrimaryKey, final Collection<ForeignKey> theForeignKeys) {
		mFinalRowCount = theFinalRowCount;
		mUniqueColBitSets = theUniqueColBitSets;
		mPrimaryKey = thePrimaryKey;
		mForeignKeys = theForeignKeys;
	}

	/**
	 * @return specified approximate number of rows in the table
	 */
	@Override
	public Double getRowCount() {
		return mFinalRowCount;
	}

	@Override
	public boolean isKey(ImmutableBitSet columns) {
		// A column set counts as a key when it contains every column of some unique index. For
		// example, index {0,2} makes {0,1,2} a key but not {0,1}. Only these index sets are
		// checked here, not mPrimaryKey.
		for (ImmutableBitSet key : mUniqueColBitSets) {
            if (columns.contains(key)) {
                return true;
            }
        }
        return false;
	}

	@Override
	public List<RelCollation> getCollations() {
		return Collections.emptyList(); // TODO: collations
	}

	@Override
	public RelDistribution getDistribution() {
		return RelDistributionTraitDef.INSTANCE.getDefault(); // TODO: analyze collations above to write distributions for partitions?
	}

	/**
	 * @return  list of unique primary keys, including unique indexes
	 */
	public List<ImmutableBitSet> getUniqueKeys() {
		return mUniqueColBitSets;
	}

	/**
	 * @return the primary key columns
	 */
	public ImmutableBitSet getPrimaryKey() {
		return mPrimaryKey;
	}

	public Collection<ForeignKey> getForeignKeys() {
		return mForeignKeys;
	}

	/**
	 * Relational algebra model interface that expects references foreign keys to fill out referenced by tables
	 */
	public List<RelReferentialConstraint> getReferentialConstraints() {
		return Collections.emptyList(); // TODO: we collect stuff for this
	}


    /**
     * Collects the column names of each unique index, keyed by index name, in the order the driver
     * returns rows. It also fills rowCount as a side effect and closes the result set before
     * returning.
     */
    private static Map<String, List<String>> getIndexCols(ResultSet indexInfo, MutableDouble rowCount) throws SQLException {
        Map<String, List<String>> indexCols = new HashMap<>();
        while (indexInfo.next()) {
            // A statistic row always overwrites rowCount, so its cardinality wins over any index
            // cardinality read earlier.
            if (indexInfo.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                // this row contains statistics, not index description
                rowCount.setValue(indexInfo.getDouble("CARDINALITY"));
                continue;
            }
            if (!indexInfo.getBoolean("NON_UNIQUE")) {
                String indexName = indexInfo.getString("INDEX_NAME");
                List<String> cols = indexCols.get(indexName);
                if (cols == null) {
                    cols = new ArrayList<>();
                    indexCols.put(indexName, cols);
                }
                cols.add(indexInfo.getString("COLUMN_NAME"));
                // An index row's cardinality is used only while no count exists yet. Once any
                // value is set, later index rows cannot replace it.
                if (rowCount.isNaN()) {
                    rowCount.setValue(indexInfo.getDouble("CARDINALITY"));
                }
            }
        }
        indexInfo.close();
        return indexCols;
    }

    private static Map<String, Integer> getColOrdinals(ResultSet colInfo) throws SQLException {
        Map<String, Integer> colOrdinals = new HashMap<>();
        while (colInfo.next()) {
            colOrdinals.put(colInfo.getString("COLUMN_NAME"), colInfo.getInt("ORDINAL_POSITION"));
        }
        colInfo.close();
        return colOrdinals;
    }

    private static List<ImmutableBitSet> getUniqueColBitSets(Map<String, List<String>> indexCols, Map<String, Integer> colOrdinals) throws SQLException {
        List<ImmutableBitSet> uniqueColBitSets = new ArrayList<>();
        for (List<String> uniqueColSet : indexCols.values()) {
            ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
            for (String colInIndex : uniqueColSet) {
                // JDBC ordinals start at 1 and bit sets at 0, so ORDINAL_POSITION 3 sets bit 2.
                builder.set(colOrdinals.get(colInIndex) - 1);
            }
            uniqueColBitSets.add(builder.build());
        }
        return uniqueColBitSets;
    }

    private static ImmutableBitSet getPrimaryKey(ResultSet pkRs, Map<String, Integer> colOrdinals) throws SQLException {
        ImmutableBitSet.Builder pk = ImmutableBitSet.builder();
        while (pkRs.next()) {
            // Same one-based to zero-based shift as for unique indexes.
            pk.set(-1 + colOrdinals.get(pkRs.getString("COLUMN_NAME")));
        }
        pkRs.close();
        return pk.build();
    }

    private static Collection<ForeignKey> getForeignKeys(ResultSet fkRs) throws SQLException {
        Map<String, ForeignKey> fks = new HashMap<>();
        while (fkRs.next()) {
            String fkName = fkRs.getString("FK_NAME");
            // Unnamed foreign keys are told apart by their parent table, so those to one parent
            // merge into one ForeignKey.
            fkName = fkName == null ? fkRs.getString("PKTABLE_CAT") + "." + fkRs.getString("PKTABLE_SCHEM") + "." + fkRs.getString("PKTABLE_NAME") : fkName;
            ForeignKey fk = fks.get(fkName);
            if (fk == null) {
                String schema = fkRs.getString("PKTABLE_SCHEM");
                if (schema == null) {
                    // The parent is named by schema, falling back to catalog for drivers that
                    // report no schema.
                    schema = fkRs.getString("PKTABLE_CAT");
                }
                fk = new ForeignKey(Pair.create(schema, fkRs.getString("PKTABLE_NAME")));
                fks.put(fkName, fk);
            }
            // All rows merged under one key must name the same parent table, compared ignoring
            // case. Otherwise an IllegalStateException is thrown.
            Preconditions.checkState(fk.parentTable.second.equalsIgnoreCase(fkRs.getString("PKTABLE_NAME")));
            // Each row adds one child-to-parent column pair, so a composite key builds up over
            // several rows.
            fk.addRef(fkRs.getString("FKCOLUMN_NAME"), fkRs.getString("PKCOLUMN_NAME"));
        }
        fkRs.close();
        return fks.values();
    }

    static VegaStatistic of(final Supplier<Connection> dataSource, final String catalogName, final String schemaName, final String tableName) throws SQLException {
        // The connection is closed on exit, and each helper closes its own metadata result set.
        try (Connection connection = dataSource.get()) {
            final DatabaseMetaData metaData = connection.getMetaData();
            // Starting at NaN keeps "no cardinality seen" distinct from a real count of 0.
            final MutableDouble rowCount = new MutableDouble(Double.NaN);
            // Passing false for unique requests every index, so non-unique rows are filtered in
            // getIndexCols. Passing true for approximate allows estimated cardinalities. This call
            // must come before the row count is read below, since it is what fills rowCount.
            final Map<String, List<String>> indexCols = getIndexCols(metaData.getIndexInfo(catalogName, schemaName, tableName, false, true), rowCount);
            
            LOGGER.debug("Estimated cardinality for {}.{}.{}: {}", catalogName, schemaName, tableName, rowCount.getValue());
            
            final Map<String, Integer> colOrdinals = getColOrdinals(metaData.getColumns(catalogName, schemaName, tableName, null));
            
            // NaN becomes null, so a missing estimate is returned as null rather than as a number.
            final Double finalRowCount = rowCount.isNaN() ? null : rowCount.doubleValue();
            
            return new VegaStatistic(finalRowCount,
                    getUniqueColBitSets(indexCols, colOrdinals),
                    getPrimaryKey(metaData.getPrimaryKeys(catalogName, schemaName, tableName), colOrdinals),
                    getForeignKeys(metaData.getImportedKeys(catalogName, schemaName, tableName)));
	    }
	}
	
	
}
