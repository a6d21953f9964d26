package com.selrobex.stardog.virtual.vega.calcite;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.SybaseSqlDialect;

/**
 * SAP Adaptive Server Enterprise (Sybase).
 */
public class VegaSybaseDialect extends SybaseSqlDialect implements VegaSqlDialect {

	public VegaSybaseDialect(SqlDialect.Context theContext) {
		super(theContext);
	}

	@Override
	public Db getDb() {
		return Db.SYBASE;
	}

	/**
	 * Neither LIMIT nor OFFSET ... FETCH is understood
	 */
	@Override
	public boolean requiresManualLimit() {
		return true;
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		return noCharSetCast(type);
	}

	/**
	 * There are no typed date and time literals; strings are converted implicitly.
	 */
	@Override
	public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal, int leftPrec, int rightPrec) {
		VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
	}
}
