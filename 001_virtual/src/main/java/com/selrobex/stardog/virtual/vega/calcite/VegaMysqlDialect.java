package com.selrobex.stardog.virtual.vega.calcite;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * MySQL.
 */
public class VegaMysqlDialect extends MysqlSqlDialect implements VegaSqlDialect {

	public VegaMysqlDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.MYSQL;
	}

	/**
	 * MySQL has no schemas: its tables belong to a database, which JDBC reports as the catalog.
	 */
	@Override
	public String getDefaultSchema(Connection conn) throws SQLException {
		return conn.getCatalog();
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
