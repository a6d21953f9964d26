/*
 * Calcite's Derby dialect. It reports DERBY through getDb and builds cast target types with the
 * shared noCharSetCast helper of VegaSqlDialect instead of the parent's cast spec.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.DerbySqlDialect;

/**
 * Apache Derby.
 */
public class VegaDerbyDialect extends DerbySqlDialect implements VegaSqlDialect {

	public VegaDerbyDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.DERBY;
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		return noCharSetCast(type);
	}
}
