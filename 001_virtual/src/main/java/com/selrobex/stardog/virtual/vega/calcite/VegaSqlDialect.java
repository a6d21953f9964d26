package com.selrobex.stardog.virtual.vega.calcite;

import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.virtual.vega.RelUnions;
import com.selrobex.stardog.virtual.vega.VegaSqlOperatorTable;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.apache.calcite.config.Lex;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.openrdf.model.Literal;

/**
 *
 * Abstraction for vega specific variations in SQL handling.
 *
 */
public interface VegaSqlDialect {

	public enum Db {
		DB2,
		DERBY,
		H2,
		HIVE,
		IMPALA,
		MSSQL,
		MYSQL,
		ORACLE,
		POSTGRESQL,
		SYBASE
	}

	Db getDb();
	
	default SqlDialect getCalciteDialect() {
		// Works only when the implementing class also extends SqlDialect; otherwise this cast
		// throws ClassCastException. VegaDialectWrapper overrides this method so it can hold a
		// separate Calcite dialect.
		return (SqlDialect) this;
	}

	/**
	 * Certain drivers don't support SqlWriter.fetchOffset/fetchOffset
	 * so this needs to programmatically check for them
	 *
	 */
	public default boolean requiresManualLimit() {
		return false;
	}

	/**
	 * Certain drivers don't allow limits without order by
	 */
	public default boolean requiresOrderByForLimit() {
		return false;
	}

	/**
	 * Certain drivers support limit but not offset
	 */
	public default boolean requiresOffsetWithFetch() {
		return false;
	}

	/**
	 * Does driver require order by at root of select statement
	 */
	public default boolean requiresOrderByAtRoot() {
		return false;
	}


	/**
     * Certain dialects support NULLS FIRST syntax
     * <p>
     * generates i.e. ORDER BY column XXX NULLS FIRST
     * <p>
     * Default is false
     */
	public default boolean supportsNullCollation() {
		return false;
	}

	public default boolean supportsValuesList() {
		return false;
	}

	/**
	 * Does the SQL driver provide accurate row count estimates which can impact join/distribution plans.
	 */
	public default boolean providesCardinalityEstimates() {
		return true;
	}


	/**
	 * Return the schema encoded in the jdbc connection
	 *
	 */
	public default String getDefaultSchema(Connection conn) throws SQLException {
		String schemaName = conn.getSchema();

		// A driver may report no current schema; "PUBLIC" is used in that case.
		if(schemaName == null) {
			schemaName = "PUBLIC";
		}

		return schemaName;
	}

	/**
	 * Extract/process a timestamp from the returned result set.
	 * This allows different timestamp formats to be supported based on the sql dialect
	 *
	 */
	public default Literal getDatetimeStamp(ResultSet theRs, int theColumn) throws SQLException {
		// The first space becomes 'T' and all other spaces are removed. A one-digit zone hour at
		// the end is padded, so a trailing "+5:00" becomes "+05:00".
		String aStr = theRs.getString(theColumn);

		// replace the date/time separating space with 'T', drop other spaces and pad single digit zone offsets
		return Values.literal(aStr.replaceFirst(" ", "T")
			.replaceAll(" ", "")
			.replaceAll("([+-])(\\d):00$", "$10$2:00"), StardogValueFactory.Datatype.DATETIMESTAMP);
	}

	/**
	 * Cast the expression to VARCHAR(255)
	 */
	public default RexNode castToVarchar(RelBuilder theRelBuilder, RexNode exprToCast) {
		// Fixed length of 255 for every dialect that does not override this.
		return theRelBuilder.cast(exprToCast, SqlTypeName.VARCHAR, 255);
	}


	public default RexNode literalNull(RelBuilder theRelBuilder, RelDataType type) {
		// The default ignores type and yields an untyped null. Dialects that need a typed null
		// override this.
		return theRelBuilder.literal(null);
	}

	public default SqlNode noCharSetCast(RelDataType type) {
		// Casting with charsets is not really necessary if passing these nodes around
		if (type instanceof BasicSqlType) {
			return new SqlDataTypeSpec(new SqlIdentifier(type.getSqlTypeName().name(), SqlParserPos.ZERO),
											   type.getPrecision(),
											   type.getScale(),
											   null, // no charset
											   null, // <collation>
											   SqlParserPos.ZERO);
		}

		return SqlTypeUtil.convertTypeToSpec(type);
	}

	public static void unparseDateTimeLiteralAsString(SqlWriter writer, SqlAbstractDateTimeLiteral literal) {
		// Writes only the single-quoted formatted value, with no type keyword in front of it.
		writer.literal("'" + literal.toFormattedString() + "'");
	}

	/**
	 * Converts a condition such as a.col1 = 'this' || ' ' || b.col1
	 *
	 * into a.col1 = CONCAT('this', ' ', b.col1)
	 */
	public static void unparsePipesAsConcat(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		// Operands are passed to CONCAT in their original order.
		SqlCall callConcat = new SqlBasicCall(VegaSqlOperatorTable.VARIADIC_CONCAT_FUNCTION,
				call.getOperandList().toArray(new SqlNode[]{}),
				SqlParserPos.ZERO);

		callConcat.unparse(writer, leftPrec, rightPrec);
	}
	
	/**
	 * Converts a table to its fully qualified name (minus the driver)
	 * 
	 * Certain ODBC/JDBC drivers omit schema, some use catalog as prefix etc.
	 *
	 * Further other drivers use lowercase etc. which calcite does not support
	 */
	public default List<String> getIdentifierForTable(RelOptTable theTable) {
		return theTable.getQualifiedName();
	}

	/**
	 * Uniform way of reading a result set from a table
	 *
	 * Though certain JDBC drivers violate the standard behavior of JDBC
	 *
	 */
	public default String getColumnLabel(ResultSetMetaData theMetadata, int theColumn) throws SQLException {
		return theMetadata.getColumnLabel(theColumn);
	}

	public default RelUnions.UnionStrategy getDefaultUnionStrategy() {
		return RelUnions.DEFAULT_STRATEGY;
	}

	public default SqlParser.ConfigBuilder getParserConfig() {
		// A new builder is returned on each call, so callers may change it without affecting
		// others.
		return SqlParser.configBuilder().setLex(Lex.ORACLE); // Oracle uses quotes for identifiers
	}
	
	/**
	 * Override to avoid certain union rewrites in your dialect
	 */
	public default boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
		return true;
	}


    /**
     * Detect tables that should be excluded.
     *
     * <p>Method is called for each table found in JDBC metadata; if it returns true, the
     * table is considered not to exist.</p>
     *
     * <p>By default, all tables are included, so function returns false.</p>
     *
     * @param tableTypeName Type of table obtained from jdbc tableType field of DatabaseMetaData.getTables
     * @param tableName Name of table
     * @return true if the table should be excluded
     */
    public default boolean ignoreTable(String tableTypeName, String tableName) {
		return false;
	}

	/**
	 * Generate a SQL pushdown query from a compiled plan.  The call here will convert the plan back to sql.
	 *
	 * @param thePlan The query pushdown portion of the combined multiplan to convert to sql
	 */
	public default String generateSql(final RelNode thePlan) {
		VegaRelToSqlConverter aSqlConverter = new VegaRelToSqlConverter(this);

		 // The whole plan is converted as child 0 and wrapped into a complete statement before
		 // unparsing.
		 SqlNode aSqlNode = aSqlConverter.visitChild(0, thePlan).asStatement();
		 
		 // Unparsing uses getCalciteDialect(), so output from the default wrapper follows
		 // CalciteSqlDialect.DEFAULT.
		 return aSqlNode.toSqlString(getCalciteDialect(), false).getSql();
	}

	
	/**
	 * Default of ANSI SQL - Oracle
	 */
	public static VegaSqlDialect getDefault() {
		// Each call builds a new wrapper around CalciteSqlDialect.DEFAULT.
		return new VegaDialectWrapper(Db.ORACLE, CalciteSqlDialect.DEFAULT);
	}
	
	@VisibleForTesting
	public static VegaSqlDialect create(Db db, int majorVersion) {
		// Only the product name and major version are set on the context.
		SqlDialect.Context c = SqlDialect.EMPTY_CONTEXT
                .withDatabaseProductName(db.name())
                .withDatabaseMajorVersion(majorVersion);
		
		switch(db) {
			case DB2: return new VegaDb2Dialect(c);
			case DERBY: return new VegaDerbyDialect(c);
			case H2: return new VegaH2Dialect(c);
			case HIVE: return new VegaHiveDialect(c);
			case IMPALA: return new VegaImpalaDialect(c);
			case MSSQL: return new VegaMssqlDialect(c);
			case MYSQL: return new VegaMysqlDialect(c);
			case ORACLE: return new VegaOracleDialect(c);
			case POSTGRESQL: return new VegaPostgresqlDialect(c);
			case SYBASE: return new VegaSybaseDialect(c);
		}
		
		// Reached only if a Db constant has no case above.
		throw new IllegalArgumentException("Cannot create test dialect for : " + db);
	}
	
	/** 
	 * Self detection/discovery of dialects
	 */
	public static VegaSqlDialect create(final DatabaseMetaData databaseMetaData) {
        final String databaseProductName;
        final int databaseMajorVersion;
        final int databaseMinorVersion;
        
        try {
            // Any SQLException here is rethrown unchecked, so callers of create never see a
            // checked exception.
            databaseProductName = databaseMetaData.getDatabaseProductName();
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
        } catch (SQLException e) {
            throw new RuntimeException("while detecting database product", e);
        }
        
        // Upper-cased with Locale.ROOT so matching does not depend on the JVM's default locale.
        // Trimmed so trailing blanks from a driver still hit the exact cases below.
        final String upperProductName = databaseProductName.toUpperCase(Locale.ROOT).trim();
        // If the driver cannot report its quote string, this throws IllegalArgumentException
        // before any dialect is chosen.
        final String quoteString = getIdentifierQuoteString(databaseMetaData);
        final SqlDialect.Context c = SqlDialect.EMPTY_CONTEXT
                .withDatabaseProduct(SqlDialect.getProduct(databaseProductName, "UNUSED"))
                .withDatabaseProductName(databaseProductName)
                .withDatabaseMajorVersion(databaseMajorVersion)
                .withDatabaseMinorVersion(databaseMinorVersion)
                .withIdentifierQuoteString(quoteString);

        /*
   		  1. directly compare with product names
   		  2. find key words in product names
   		  3. fall back to the default dialect
  		*/
        switch (upperProductName) {
	        case "H2":
	        	// H2 is also pinned as the Calcite database product here, replacing whatever
	        	// getProduct derived from the name.
	        	return new VegaH2Dialect(c.withDatabaseProduct(SqlDialect.DatabaseProduct.H2));
	            
	        case "APACHE DERBY":
	        case "DBMS:CLOUDSCAPE":
	            return new VegaDerbyDialect(c);
	            
	        case "ORACLE":
	            return new VegaOracleDialect(c);
	            
	        case "MYSQL":
		            return new VegaMysqlDialect(c);

	        case "HIVE":
  	        case "APACHE HIVE":
  	            // Hive always quotes identifiers with backticks, whatever quote string the driver
  	            // reported.
  	            return new VegaHiveDialect(c.withIdentifierQuoteString("`"));
  	            
  	        case "IMPALA":
  	            return new VegaImpalaDialect(c);
  	        	
  	        case "ADAPTIVE SERVER ENTERPRISE":
  	            return new VegaSybaseDialect(c);

	        default:
	        	// Keyword checks run in this order and the first match wins. DB2 matches only as a
	        	// prefix of the product name.
	        	if (upperProductName.contains("POSTGRE")) {
	                return new VegaPostgresqlDialect(c);
	                
	            } else if (upperProductName.contains("SQL SERVER")) {
	                return new VegaMssqlDialect(c);
	            
	            } else if (upperProductName.contains("SYBASE")) {
	            	return new VegaSybaseDialect(c);
	            		            
	            } else if (upperProductName.startsWith("DB2")) {
	            	return new VegaDb2Dialect(c);
	            }

	        	// Unrecognised products get the Oracle-labelled default wrapper. It does not use
	        	// the detected context, so the driver's quote string and version are dropped here.
	        	return VegaSqlDialect.getDefault();
		}
	}

	public static class VegaDialectWrapper implements VegaSqlDialect {

		private final SqlDialect calciteDialect;

		private final VegaSqlDialect.Db db;
		
		VegaDialectWrapper(VegaSqlDialect.Db theDb, SqlDialect theCalciteDialect) {
			db = theDb;
			calciteDialect = theCalciteDialect;
		}
		
		@Override
		public SqlDialect getCalciteDialect() {
			return calciteDialect;
		}

		@Override
		public Db getDb() {
			return db;
		}

	}
	
    public static String getIdentifierQuoteString(final DatabaseMetaData databaseMetaData) {
        try {
			return databaseMetaData.getIdentifierQuoteString();
		} catch (SQLException e) {
			throw new IllegalArgumentException("cannot deduce identifier quote string", e);
		}
    }
}
