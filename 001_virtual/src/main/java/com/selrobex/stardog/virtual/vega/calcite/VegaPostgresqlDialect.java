/*
 * Calcite's PostgreSQL dialect. It reports POSTGRESQL through getDb and overrides
 * supportsNullCollation to return true.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;

/**
 * PostgreSQL.
 */
public class VegaPostgresqlDialect extends PostgresqlSqlDialect implements VegaSqlDialect {

	public VegaPostgresqlDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.POSTGRESQL;
	}

	@Override
	public boolean supportsNullCollation() {
		return true;
	}
}
