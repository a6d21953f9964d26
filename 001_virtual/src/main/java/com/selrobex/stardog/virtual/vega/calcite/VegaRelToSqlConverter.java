package com.selrobex.stardog.virtual.vega.calcite;

import com.selrobex.stardog.virtual.vega.ValuesTranslator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.math.BigDecimal;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWriter;

/**
 * Converts the plans of virtual graph queries into SQL of a dialect, including the scans and nodes the plugin adds to
 * Calcite's.
 */
public class VegaRelToSqlConverter extends RelToSqlConverter {

	private final VegaSqlDialect mDialect;

	public VegaRelToSqlConverter(VegaSqlDialect theDialect) {
		super(theDialect.getCalciteDialect());
		mDialect = theDialect;
	}

	/** @see #dispatch */
	public Result visit(JdbcTableScan e) {
		return result(new SqlIdentifier(mDialect.getIdentifierForTable(e.getTable()), POS), ImmutableList.of(Clause.FROM), e, null);
	}

	/**
	 * Literals are selected from no table at all, or from the one-row table of databases that require a FROM clause.
	 *
	 * @see #dispatch
	 */
	public Result visit(ValuesTranslator.EmptyTableScan e) {
		switch (mDialect.getDb()) {
			case ORACLE:
				return result(new SqlIdentifier("DUAL", POS), ImmutableList.of(Clause.FROM), e, null);
			case DB2:
			case DERBY:
				return result(new SqlIdentifier(ImmutableList.of("SYSIBM", "SYSDUMMY1"), POS), ImmutableList.of(Clause.FROM), e, null);
			default:
				return result(new SqlSelect(POS, SqlNodeList.EMPTY, null, null, null, null, null, SqlNodeList.EMPTY, null, null, null),
				              ImmutableList.of(Clause.FROM), e, null);
		}
	}

	/** @see #dispatch */
	public Result visit(TableExpressionQuery e) {
		SqlNode aTableExpression = visitChild(0, e.getTableExpression()).asStatement();
		Result aBody = visitChild(1, e.getBody());
		SqlSelect aBodySelect = aBody.asSelect();

		// recursive table expressions are written WITH RECURSIVE, except where the database knows no such keyword
		boolean isRecursiveKeyword = mDialect.getDb() != VegaSqlDialect.Db.ORACLE
		                             && mDialect.getDb() != VegaSqlDialect.Db.MSSQL
		                             && mDialect.getDb() != VegaSqlDialect.Db.DB2;

		SqlSelect aWith = new WithSelect(aBodySelect, isRecursiveKeyword, new SqlIdentifier(e.getName(), POS),
		                                 new SqlNodeList(Lists.transform(e.getFieldNames(), f -> new SqlIdentifier(f, POS)), POS),
		                                 aTableExpression);
		return result(aWith, ImmutableList.of(aBody.maxClause()), e, null);
	}

	/**
	 * Dialects that do not support NULLS FIRST / NULLS LAST get an ORDER BY without them, and those that require an
	 * OFFSET with a FETCH get OFFSET 0.
	 *
	 * @see #dispatch
	 */
	@Override
	public Result visit(Sort e) {
		RelCollation aCollation = e.getCollation();
		if (!mDialect.supportsNullCollation()) {
			aCollation = RelCollationTraitDef.INSTANCE.canonize(RelCollations.of(Lists.transform(aCollation.getFieldCollations(),
				c -> new RelFieldCollation(c.getFieldIndex(), c.getDirection(), RelFieldCollation.NullDirection.UNSPECIFIED))));
		}

		RexNode aOffset = e.offset;
		if (aOffset == null && e.fetch != null && mDialect.requiresOffsetWithFetch()) {
			aOffset = e.getCluster().getRexBuilder().makeExactLiteral(BigDecimal.ZERO);
		}

		return super.visit(e.copy(e.getTraitSet().replace(aCollation), e.getInput(), aCollation, aOffset, e.fetch));
	}

	/**
	 * A select preceded by one common table expression.
	 */
	private static class WithSelect extends SqlSelect {

		private final boolean mRecursive;

		private final SqlIdentifier mName;

		private final SqlNodeList mColumns;

		private final SqlNode mQuery;

		WithSelect(SqlSelect theBody, boolean theRecursive, SqlIdentifier theName, SqlNodeList theColumns, SqlNode theQuery) {
			super(POS, (SqlNodeList) theBody.getOperandList().get(0), theBody.getSelectList(), theBody.getFrom(), theBody.getWhere(),
			      theBody.getGroup(), theBody.getHaving(), theBody.getWindowList(), theBody.getOrderList(), theBody.getOffset(),
			      theBody.getFetch());
			mRecursive = theRecursive;
			mName = theName;
			mColumns = theColumns;
			mQuery = theQuery;
		}

		@Override
		public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
			SqlWriter.Frame aSubQuery = writer.inQuery() ? null : writer.startList(SqlWriter.FrameTypeEnum.SUB_QUERY, "(", ")");

			SqlWriter.Frame aWith = writer.startList(SqlWriter.FrameTypeEnum.WITH, mRecursive ? "WITH RECURSIVE" : "WITH", "");
			mName.unparse(writer, 0, 0);
			mColumns.unparse(writer, 1, 1);
			writer.keyword("AS");
			SqlWriter.Frame aQuery = writer.startList(SqlWriter.FrameTypeEnum.WITH, "(", ")");
			mQuery.unparse(writer, 0, 0);
			writer.endList(aQuery);
			super.unparse(writer, 0, 0);
			writer.endList(aWith);

			if (aSubQuery != null) {
				writer.endList(aSubQuery);
			}
		}
	}
}
