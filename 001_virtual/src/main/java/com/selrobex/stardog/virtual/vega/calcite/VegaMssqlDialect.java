package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Microsoft SQL Server.
 */
public class VegaMssqlDialect extends MssqlSqlDialect implements VegaSqlDialect {

	public VegaMssqlDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.MSSQL;
	}

	/**
	 * OFFSET ... FETCH needs an ORDER BY
	 */
	@Override
	public boolean requiresOrderByForLimit() {
		return true;
	}

	/**
	 * FETCH needs an OFFSET
	 */
	@Override
	public boolean requiresOffsetWithFetch() {
		return true;
	}

	/**
	 * ORDER BY is not allowed in sub-queries without OFFSET or TOP
	 */
	@Override
	public boolean requiresOrderByAtRoot() {
		return true;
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
		if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
			VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
		}
		else {
			super.unparseCall(writer, call, leftPrec, rightPrec);
		}
	}
}
