/*
 * Calcite's Oracle dialect. It reports ORACLE through getDb and overrides supportsNullCollation to
 * return true.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.OracleSqlDialect;

/**
 * Oracle.
 */
public class VegaOracleDialect extends OracleSqlDialect implements VegaSqlDialect {

	public VegaOracleDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.ORACLE;
	}

	@Override
	public boolean supportsNullCollation() {
		return true;
	}
}
