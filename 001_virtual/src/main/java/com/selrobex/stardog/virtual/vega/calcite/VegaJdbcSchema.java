/*
 * Exposes the tables of one JDBC catalog and schema to Calcite as a read-only schema without
 * functions or sub-schemas. The first call to getTable or getTableNames takes a connection from
 * the supplier and lists tables through DatabaseMetaData. It drops the tables the dialect says to
 * ignore and reads each remaining table's columns into a row type. The resulting map is memoized
 * and reused by later calls. Key statistics are not read here; each VegaJdbcTable fetches its own
 * lazily.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.SchemaVersion;
import org.apache.calcite.schema.Schemas;
import org.apache.calcite.schema.Table;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Calcite schema over one schema of a JDBC source. The tables and their columns are read from the JDBC metadata the
 * first time they are asked for; each table reads its statistics on its own.
 */
public class VegaJdbcSchema implements Schema {

	/**
	 * Yields a connection for each read. readTables closes the one it takes, and the tables built
	 * here get the same supplier.
	 */
	private final Supplier<Connection> mConnections;

	/**
	 * In the JDBC metadata calls, a null catalog or schema does not narrow the search by that
	 * part.
	 */
	private final String mCatalog;

	private final String mSchema;

	private final VegaSqlDialect mDialect;

	/**
	 * Metadata is read once per schema instance, on first use. A failure propagates to the caller,
	 * and since Guava's memoize caches no exception, the next call reads again.
	 */
	private final com.google.common.base.Supplier<ImmutableMap<String, VegaJdbcTable>> mTables = Suppliers.memoize(this::readTables);

	private VegaJdbcSchema(Supplier<Connection> theConnections, String theCatalog, String theSchema, VegaSqlDialect theDialect) {
		mConnections = theConnections;
		mCatalog = theCatalog;
		mSchema = theSchema;
		mDialect = theDialect;
	}

	public static VegaJdbcSchema create(SchemaPlus theParent, String theName, Supplier<Connection> theConnections,
	                                    String theCatalog, String theSchema, VegaSqlDialect theDialect) {
		return new VegaJdbcSchema(theConnections, theCatalog, theSchema, theDialect);
	}

	private ImmutableMap<String, VegaJdbcTable> readTables() {
		ImmutableMap.Builder<String, VegaJdbcTable> aTables = ImmutableMap.builder();
		try (Connection aConn = mConnections.get();
		     ResultSet aRs = aConn.getMetaData().getTables(mCatalog, mSchema, null, null)) {
			while (aRs.next()) {
				String aCatalog = aRs.getString("TABLE_CAT");
				String aSchema = aRs.getString("TABLE_SCHEM");
				String aName = aRs.getString("TABLE_NAME");
				if (mDialect.ignoreTable(aRs.getString("TABLE_TYPE"), aName)) {
					continue;
				}
				// Keyed by the bare table name, while each table keeps the catalog and schema the
				// driver reported. build() throws on a duplicate key, for example when two schemas
				// hold tables of the same name and no schema pattern is given.
				aTables.put(aName, new VegaJdbcTable(mConnections, aCatalog, aSchema, aName, readRowType(aConn.getMetaData(), aCatalog, aSchema, aName),
				                                     mDialect.providesCardinalityEstimates()));
			}
		}
		catch (SQLException e) {
			// SQL errors leave as unchecked exceptions because the memoizing supplier cannot throw
			// checked ones.
			throw Throwables.propagate(e);
		}
		return aTables.build();
	}

	private static RelProtoDataType readRowType(DatabaseMetaData theMetaData, String theCatalog, String theSchema, String theTable) throws SQLException {
		// A fresh default type factory per table; the proto built below re-creates the row type in
		// whatever factory it is later applied to.
		RelDataTypeFactory aTypeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
		RelDataTypeFactory.Builder aFields = new RelDataTypeFactory.Builder(aTypeFactory);
		try (ResultSet aRs = theMetaData.getColumns(theCatalog, theSchema, theTable, null)) {
			while (aRs.next()) {
				int aJdbcType = aRs.getInt("DATA_TYPE");
				SqlTypeName aTypeName = SqlTypeName.getNameForJdbcType(aJdbcType);
				// JDBC type codes Calcite has no name for, and arrays, become ANY.
				if (aTypeName == null || aTypeName == SqlTypeName.ARRAY) {
					aTypeName = SqlTypeName.ANY;
				}
				// the size of a time or timestamp column is its display width; its precision is the fractional digits
				boolean isTime = aJdbcType == Types.TIME || aJdbcType == Types.TIMESTAMP;
				// For example, a TIMESTAMP column with COLUMN_SIZE 26 and DECIMAL_DIGITS 6 gets
				// precision 6 and scale 0, while a DECIMAL with COLUMN_SIZE 10 and DECIMAL_DIGITS
				// 2 gets precision 10 and scale 2.
				int aPrecision = isTime ? aRs.getInt("DECIMAL_DIGITS") : aRs.getInt("COLUMN_SIZE");
				int aScale = isTime ? 0 : aRs.getInt("DECIMAL_DIGITS");

				// The type takes precision and scale when both are non-negative and the type
				// allows both, else precision alone when the type allows it, else the bare type.
				// For example, DECIMAL(10, 2) takes the first branch, and VARCHAR with size 255
				// becomes VARCHAR(255) through the second. Only columns reported as columnNoNulls
				// are non-nullable; unknown nullability counts as nullable.
				aFields.add(aRs.getString("COLUMN_NAME"),
				            aPrecision >= 0 && aScale >= 0 && aTypeName.allowsPrecScale(true, true) ? aTypeFactory.createSqlType(aTypeName, aPrecision, aScale)
				            : aPrecision >= 0 && aTypeName.allowsPrecNoScale() ? aTypeFactory.createSqlType(aTypeName, aPrecision)
				            : aTypeFactory.createSqlType(aTypeName))
				       .nullable(aRs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
			}
		}
		return RelDataTypeImpl.proto(aFields.build());
	}

	@Override
	public Table getTable(String name) {
		// An unknown name gives null.
		return mTables.get().get(name);
	}

	@Override
	public Set<String> getTableNames() {
		return mTables.get().keySet();
	}

	@Override
	public Collection<Function> getFunctions(String name) {
		return Collections.emptyList();
	}

	@Override
	public Set<String> getFunctionNames() {
		return Collections.emptySet();
	}

	@Override
	public Schema getSubSchema(String name) {
		return null;
	}

	@Override
	public Set<String> getSubSchemaNames() {
		return Collections.emptySet();
	}

	@Override
	public Expression getExpression(SchemaPlus parentSchema, String name) {
		return Schemas.subSchemaExpression(parentSchema, name, VegaJdbcSchema.class);
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Schema snapshot(SchemaVersion version) {
		// Every version returns this same instance, so all share one memoized table map.
		return this;
	}
}
