/*
 * Calcite's Hive dialect. It reports HIVE through getDb and builds cast target types with
 * noCharSetCast. It also writes the standard concatenation operator through the shared helper of
 * VegaSqlDialect and leaves every other call to Hive's own unparsing.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Apache Hive.
 */
public class VegaHiveDialect extends HiveSqlDialect implements VegaSqlDialect {

	public VegaHiveDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.HIVE;
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		return noCharSetCast(type);
	}

	/**
	 * || is not string concatenation here, so it is written as CONCAT(...).
	 */
	@Override
	public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		// The operator is matched by identity against the standard table's CONCAT, so only that
		// operator is rewritten.
		if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
			VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
		}
		else {
			super.unparseCall(writer, call, leftPrec, rightPrec);
		}
	}
}
