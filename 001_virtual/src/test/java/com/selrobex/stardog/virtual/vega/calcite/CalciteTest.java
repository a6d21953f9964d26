/*
 * Tests the Calcite layer against an in-memory H2 database. A one-time setup creates and fills two
 * related tables, wraps them in a JDBC schema, and builds the shared framework config that every
 * test reads. Each test then builds a relational plan with RelBuilder or the SQL parser and may
 * rewrite it with one planner rule through a RelBuilderContext. It then compares the plan text or
 * the SQL a dialect generates, and some tests run that SQL on the same database. The static config
 * is only assigned in the @BeforeAll method, so every test relies on that method having run first.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.virtual.vega.ConjunctiveQuery;
import com.selrobex.stardog.virtual.vega.ConstantTermMap;
import com.selrobex.stardog.virtual.vega.FieldConstraints;
import com.selrobex.stardog.virtual.vega.RelBuilderContext;
import com.selrobex.stardog.virtual.vega.RelUtil;
import com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping;
import com.selrobex.stardog.virtual.vega.ValuesTranslator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.ValidationException;
import org.apache.calcite.util.ImmutableBitSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CalciteTest {

	/**
	 * The shared dialect for most tests; tests that compare output across dialects create the
	 * other dialects inline.
	 */
	private static final VegaSqlDialect H2 = VegaSqlDialect.create(VegaSqlDialect.Db.H2, 1);

	/**
	 * Each call opens a new connection to the same named in-memory database.
	 */
	private static final Supplier<Connection> CONNECTIONS = () -> {
		try {
			// DB_CLOSE_DELAY=-1 keeps the database alive after its last connection closes, so
			// tables created during setup are still there for the schema's and the tests' later
			// connections.
			return DriverManager.getConnection("jdbc:h2:mem:calcite;DB_CLOSE_DELAY=-1");
		}
		catch (SQLException e) {
			// Supplier cannot throw a checked exception, so the SQLException is wrapped.
			throw new IllegalStateException(e);
		}
	};

	private static FrameworkConfig config;

	@BeforeAll
	static void createSource() throws SQLException {
		try (Connection aConn = CONNECTIONS.get(); Statement aStmt = aConn.createStatement()) {
			aStmt.execute("CREATE TABLE DEPT(ID INT PRIMARY KEY, NAME VARCHAR(20))");
			// ID as primary key and NAME NOT NULL give the nullability pattern false, false, true,
			// true checked later; the REFERENCES clause gives the foreign key to DEPT that is also
			// checked.
			aStmt.execute("CREATE TABLE EMP(ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL, DEPT INT REFERENCES DEPT(ID), BOSS INT)");
			aStmt.execute("INSERT INTO DEPT VALUES (1, 'R&D')");
			// One employee has a null BOSS and another a null DEPT, so both nullable columns
			// really hold nulls.
			aStmt.execute("INSERT INTO EMP VALUES (10, 'Ann', 1, NULL), (11, 'Bob', 1, 10), (12, 'Cy', NULL, 11)");
		}
		SchemaPlus aRoot = Frameworks.createRootSchema(true);
		// The schema is registered under PUBLIC, H2's default schema name, so scans of ("PUBLIC",
		// "EMP") resolve through it.
		aRoot.add("PUBLIC", VegaJdbcSchema.create(aRoot, "PUBLIC", CONNECTIONS, null, "PUBLIC", H2));
		// With PUBLIC as the default schema, parsed SQL can name EMP and DEPT without qualifying
		// them.
		config = Calcite.getConfigBuilderWithDefaults()
		                .defaultSchema(aRoot.getSubSchema("PUBLIC"))
		                .parserConfig(Calcite.buildParserConfig(H2.getParserConfig(), null))
		                .build();
	}

	/**
	 * A fresh context on the shared config and the H2 dialect applies the single rule and returns
	 * the rewritten plan.
	 */
	private static RelNode apply(RelNode theRel, RelOptRule theRule) {
		return new RelBuilderContext(config, H2).applyRules(theRel, theRule);
	}

	private static String plan(RelNode theRel) {
		// Every run of whitespace, including the newlines and indentation of nested plan nodes,
		// becomes one space, so a whole plan compares as a single line.
		return RelOptUtil.toString(theRel).replaceAll("\\s+", " ").trim();
	}

	@Test
	void tablesAreScannedWithTheirKeys() {
		RelBuilder b = RelBuilder.create(config);
		// The cast holds because tables of this schema are scanned as JdbcTableScan.
		JdbcTableScan aEmp = (JdbcTableScan) b.scan("PUBLIC", "EMP").build();

		assertEquals("[ID, NAME, DEPT, BOSS]", aEmp.getRowType().getFieldNames().toString());
		assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(aEmp.getRowType().getFieldList().stream().map(f -> f.getType().isNullable()).toArray()));
		// The key bit set holds column 0, which is ID.
		assertEquals(ImmutableBitSet.of(0), aEmp.getJdbcTable().getStatistic().getPrimaryKey());
		assertEquals(Pair.create("PUBLIC", "DEPT"), aEmp.getJdbcTable().getStatistic().getForeignKeys().iterator().next().parentTable);
		// scans of one table are the same scan; another table's is not
		assertEquals(aEmp, b.scan("PUBLIC", "EMP").build());
		assertEquals(aEmp.getDigest(), b.scan("PUBLIC", "EMP").build().getDigest());
		assertNotEquals(aEmp, b.scan("PUBLIC", "DEPT").build());
	}

	@Test
	void sqlViewsBecomePlansOverJdbcScansOfTheCluster() throws Exception {
		RelOptCluster aCluster = Calcite.buildCluster(config);
		// Parsed on the first cluster; the copy below moves it onto a second cluster.
		RelNode aView = new RelSqlParser(config, aCluster).parseToRelNode("SELECT e.NAME, d.NAME AS DNAME FROM EMP e JOIN DEPT d ON e.DEPT = d.ID WHERE e.ID > 10");

		RelOptCluster aOther = Calcite.buildCluster(config);
		// The copy must print the same plan, and the shuttle below checks that each scan in it was
		// rebound to the new cluster.
		RelNode aCopy = new RelNodeFactory(aOther).copyRelNode(aView);
		assertEquals(plan(aView), plan(aCopy));
		aCopy.accept(new RelShuttleImpl() {
			@Override
			public RelNode visit(TableScan scan) {
				assertTrue(scan instanceof JdbcTableScan && scan.getCluster() == aOther);
				return scan;
			}
		});
		// The SQL qualifies tables with their schema and columns with table names rather than the
		// aliases e and d.
		assertEquals("SELECT EMP.NAME, DEPT.NAME AS DNAME FROM PUBLIC.EMP INNER JOIN PUBLIC.DEPT ON EMP.DEPT = DEPT.ID WHERE EMP.ID > 10",
		             H2.generateSql(aCopy).replace('\n', ' '));

		// An unknown function fails validation while parsing, before any plan is produced.
		ValidationException aEx = assertThrows(ValidationException.class, () -> new RelSqlParser(config, aCluster).parseToRelNode("SELECT FOO(NAME) FROM EMP"));
		assertTrue(aEx.getMessage().contains("No match found for function signature FOO"));
	}

	@Test
	void recursiveTableExpressionsAreWrittenForTheDialect() throws SQLException {
		RelBuilder b = RelBuilder.create(config);
		// The table expression is named PP with columns S and E; its definition projects ID and
		// BOSS from EMP.
		TableExpressionQuery aQuery = new TableExpressionQuery(b.scan("PUBLIC", "EMP").project(b.field("ID"), b.field("BOSS")).build(), "PP", Arrays.asList("S", "E"));
		// The body is the final query; here it reads DEPT names and does not refer to PP.
		aQuery.setBody(b.scan("PUBLIC", "DEPT").project(b.field("NAME")).build());

		String aSql = H2.generateSql(aQuery);
		// The H2 dialect writes the RECURSIVE keyword.
		assertTrue(aSql.startsWith("WITH RECURSIVE PP (S, E) AS (SELECT ID, BOSS"), aSql);
		try (Connection aConn = CONNECTIONS.get(); Statement aStmt = aConn.createStatement(); ResultSet aRs = aStmt.executeQuery(aSql)) {
			assertTrue(aRs.next());
			// DEPT has one row, so the query's first row holds its name.
			assertEquals("R&D", aRs.getString(1));
		}
		// The ORACLE dialect writes the same expression without RECURSIVE.
		assertTrue(VegaSqlDialect.create(VegaSqlDialect.Db.ORACLE, 12).generateSql(aQuery).startsWith("WITH PP (S, E) AS ("));
	}

	@Test
	void conjunctiveQueriesBindingOtherVariablesCompareBothWays() {
		RelNode aEmp = RelBuilder.create(config).scan("PUBLIC", "EMP").build();
		// Two queries over the same EMP scan differ only in which variable, index 0 or 1, is bound
		// to the same constant literal.
		ConjunctiveQuery[] aQueries = IntStream.range(0, 2).mapToObj(v -> new ConjunctiveQuery(new RelBuilderContext(config, H2),
			ImmutableMap.of(Expressions.variable(v), new ConstantTermMap(Values.literal("x"))), ImmutableList.of(aEmp), new FieldConstraints(), ImmutableList.of(), ImmutableSet.of()))
			.toArray(ConjunctiveQuery[]::new);
		// Different bindings must not compare equal, and swapping the operands must flip the sign.
		assertNotEquals(0, aQueries[0].compareTo(aQueries[1]));
		assertEquals(-aQueries[0].compareTo(aQueries[1]), aQueries[1].compareTo(aQueries[0]));
	}

	@Test
	void literalsAndLimitsFollowTheDialect() {
		RelBuilder b = RelBuilder.create(config);
		// EmptyTableScan gives a source with no table, so the projection of literal 1 as X reads
		// no rows from the database.
		RelNode aLiterals = b.push(new ValuesTranslator.EmptyTableScan(Calcite.buildCluster(config))).project(b.alias(b.literal(1), "X")).build();
		assertEquals("SELECT 1 AS X", H2.generateSql(aLiterals));
		// The ORACLE dialect needs FROM DUAL and drops AS before the alias.
		assertEquals("SELECT 1 X FROM DUAL", VegaSqlDialect.create(VegaSqlDialect.Db.ORACLE, 12).generateSql(aLiterals).replace('\n', ' '));

		// An offset of -1 means no offset, so this is the first 5 rows ordered by NAME.
		RelNode aFirst = b.scan("PUBLIC", "EMP").sortLimit(-1, 5, b.field("NAME")).build();
		// The MSSQL dialect writes an explicit OFFSET 0 ROWS before the FETCH, while H2 writes the
		// FETCH alone.
		assertTrue(VegaSqlDialect.create(VegaSqlDialect.Db.MSSQL, 14).generateSql(aFirst).endsWith("OFFSET 0 ROWS\nFETCH NEXT 5 ROWS ONLY"));
		assertTrue(H2.generateSql(aFirst).endsWith("ORDER BY NAME\nFETCH NEXT 5 ROWS ONLY"));
	}

	@Test
	void literalsBecomeValuesAndAddressesArePercentEncoded() throws SQLException {
		RelBuilder b = RelBuilder.create(config);
		assertEquals(Values.literal(true), RelUtil.rexLiteralToValue((RexLiteral) b.literal(true)));

		// urlEncodeExpr builds a SQL expression, so H2 does the encoding when the generated query
		// runs.
		RelNode aEncoded = b.push(new ValuesTranslator.EmptyTableScan(Calcite.buildCluster(config)))
		                    .project(b.alias(SparqlToSqlFunctionMapping.urlEncodeExpr(b, b.literal("O'Neil & Co")), "IRI")).build();
		try (Connection aConn = CONNECTIONS.get(); Statement aStmt = aConn.createStatement(); ResultSet aRs = aStmt.executeQuery(H2.generateSql(aEncoded))) {
			assertTrue(aRs.next());
			// The apostrophe becomes %27, each space %20 and the ampersand %26.
			assertEquals("O%27Neil%20%26%20Co", aRs.getString(1));
		}
	}

	@Test
	void projectMovesBelowSortOnlyWhenItKeepsTheSortKeys() {
		RelBuilder b = RelBuilder.create(config);
		// The sort keys NAME ascending and ID descending both survive the projection of ID and
		// NAME, so the project can move under the sort.
		RelNode aKept = b.scan("PUBLIC", "EMP").sort(b.field("NAME"), b.desc(b.field("ID"))).project(b.field("ID"), b.field("NAME")).build();
		assertEquals("LogicalSort(sort0=[$1], sort1=[$0], dir0=[ASC], dir1=[DESC]) LogicalProject(ID=[$0], NAME=[$1]) JdbcTableScan(table=[[PUBLIC, EMP]])",
		             plan(apply(aKept, ProjectSortTransposeRule.INSTANCE)));

		// Sorting on BOSS and then keeping only NAME would drop the sort key, so the rule must
		// leave the plan unchanged.
		RelNode aDropped = b.scan("PUBLIC", "EMP").sort(b.field("BOSS")).project(b.field("NAME")).build();
		assertEquals(plan(aDropped), plan(apply(aDropped, ProjectSortTransposeRule.INSTANCE)));
	}

	@Test
	void filtersMoveIntoInnerJoinConditionsOnly() {
		RelBuilder b = RelBuilder.create(config);
		RelNode aJoin = b.scan("PUBLIC", "EMP").filter(b.isNotNull(b.field("BOSS")))
		                 .scan("PUBLIC", "DEPT").filter(b.equals(b.field("NAME"), b.literal("R&D")))
		                 .join(JoinRelType.INNER, b.equals(b.field(2, 0, "DEPT"), b.field(2, 1, "ID"))).build();
		// Filters on the right input shift by EMP's four columns, so DEPT.NAME at $1 becomes $5,
		// while BOSS stays $3.
		assertEquals("LogicalJoin(condition=[AND(=($2, $4), IS NOT NULL($3), =($5, 'R&D'))], joinType=[inner]) JdbcTableScan(table=[[PUBLIC, EMP]]) JdbcTableScan(table=[[PUBLIC, DEPT]])",
		             plan(apply(aJoin, PullFiltersIntoJoin.INSTANCE)));

		// A cross join on true, with the equality only in the filter above it; $2 is EMP.DEPT and
		// $4 is DEPT.ID.
		RelNode aInner = b.scan("PUBLIC", "EMP").scan("PUBLIC", "DEPT").join(JoinRelType.INNER, b.literal(true))
		                  .filter(b.equals(b.field(2), b.field(4))).build();
		assertEquals("LogicalJoin(condition=[=($2, $4)], joinType=[inner]) JdbcTableScan(table=[[PUBLIC, EMP]]) JdbcTableScan(table=[[PUBLIC, DEPT]])",
		             plan(apply(aInner, FilterJoinRule.FILTER_ON_JOIN)));

		// a filter on the optional side would make the left join an inner one in Calcite's rule; here it stays above
		RelNode aLeft = b.scan("PUBLIC", "EMP").scan("PUBLIC", "DEPT").join(JoinRelType.LEFT, b.equals(b.field(2, 0, "DEPT"), b.field(2, 1, "ID")))
		                 .filter(b.equals(b.field(5), b.literal("R&D"))).build();
		assertEquals(plan(aLeft), plan(apply(aLeft, FilterJoinRule.FILTER_ON_JOIN)));
	}
}
