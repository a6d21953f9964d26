/*
 * Calcite's DB2 dialect, unchanged except that getDb reports it as DB2.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.Db2SqlDialect;

/**
 * DB2.
 */
public class VegaDb2Dialect extends Db2SqlDialect implements VegaSqlDialect {

	public VegaDb2Dialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.DB2;
	}
}
