/*
 * Calcite's H2 dialect. It reports H2 through getDb and overrides supportsNullCollation to return
 * true.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.H2SqlDialect;

/**
 * H2.
 */
public class VegaH2Dialect extends H2SqlDialect implements VegaSqlDialect {

	public VegaH2Dialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.H2;
	}

	@Override
	public boolean supportsNullCollation() {
		return true;
	}
}
