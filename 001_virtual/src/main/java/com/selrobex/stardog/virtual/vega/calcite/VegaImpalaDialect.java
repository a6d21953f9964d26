package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.sql.SqlDialect;

/**
 * Apache Impala, which writes SQL as Hive does.
 */
public class VegaImpalaDialect extends VegaHiveDialect {

	public VegaImpalaDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.IMPALA;
	}
}
