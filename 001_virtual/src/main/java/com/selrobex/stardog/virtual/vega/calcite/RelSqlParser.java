/*
 * Turns a SQL string into a relational expression. It parses with the configured parser settings,
 * then validates against a catalog reader rooted at the top of the default schema's tree, using
 * the configured operator table. It then converts the validated tree in the held cluster. The
 * result is the projected root with flattened types, then decorrelated. Runtime failures during
 * validation surface as ValidationException, and views are never expanded.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import java.util.List;
import java.util.Properties;

import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelRoot;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * Parses a SQL query, validates it against the configured default schema and operator table, and converts it into a
 * relational expression of the given cluster. Tables of a JDBC source become {@link JdbcTableScan}s.
 */
public class RelSqlParser {

	private final FrameworkConfig mConfig;

	/**
	 * The type factory of this cluster serves the validator, the catalog reader and the converter,
	 * and the converted nodes belong to this cluster.
	 */
	private final RelOptCluster mCluster;

	public RelSqlParser(FrameworkConfig theConfig, RelOptCluster theCluster) {
		mConfig = theConfig;
		mCluster = theCluster;
	}

	/**
	 * Each call builds its own catalog reader, validator and converter, so no validation state
	 * carries over from one query to the next.
	 */
	public RelNode parseToRelNode(String theSql) throws SqlParseException, ValidationException, RelConversionException {
		SqlNode aParsed = SqlParser.create(theSql, mConfig.getParserConfig()).parseQuery();

		CalciteCatalogReader aCatalogReader = createCatalogReader();
		// Conformance is fixed at DEFAULT, whatever dialect the query later targets.
		SqlValidator aValidator = SqlValidatorUtil.newValidator(mConfig.getOperatorTable(), aCatalogReader, mCluster.getTypeFactory(),
		                                                        SqlConformanceEnum.DEFAULT);
		// Identifiers in the validated tree are expanded to their fully qualified form.
		aValidator.setIdentifierExpansion(true);

		SqlNode aValidated;
		try {
			aValidated = aValidator.validate(aParsed);
		}
		catch (RuntimeException e) {
			// The validator reports errors as unchecked exceptions; wrapping them lets callers
			// handle every validation failure as the one checked ValidationException.
			throw new ValidationException(e);
		}

		SqlToRelConverter aConverter = new SqlToRelConverter(new RelOptTable.ViewExpander() {
			@Override
			public RelRoot expandView(RelDataType rowType, String queryString, List<String> schemaPath, List<String> viewPath) {
				// A query that names a view fails here, with the view's path in the message,
				// rather than having the view inlined.
				throw new UnsupportedOperationException("Views are not expanded: " + viewPath);
			}
		}, aValidator, aCatalogReader, mCluster, mConfig.getConvertletTable(), mConfig.getSqlToRelConverterConfig());

		// Validation is not repeated because the tree is already validated; true marks this as the
		// top-level query.
		RelRoot aRoot = aConverter.convertQuery(aValidated, false, true);
		// project() gives the root with its final field list, flattenTypes expands structured
		// types, and decorrelation then rewrites correlated sub-queries.
		return RelDecorrelator.decorrelateQuery(aConverter.flattenTypes(aRoot.project(), true));
	}

	private CalciteCatalogReader createCatalogReader() {
		SchemaPlus aDefaultSchema = mConfig.getDefaultSchema();
		SchemaPlus aRootSchema = aDefaultSchema;
		// Climbs to the topmost schema, because the catalog reader resolves names from the root
		// and only uses the default schema's path as its default lookup path.
		while (aRootSchema.getParentSchema() != null) {
			aRootSchema = aRootSchema.getParentSchema();
		}

		Properties aProperties = new Properties();
		// Name matching in the catalog follows the parser's case sensitivity, so identifiers are
		// looked up the way the parser treated them.
		aProperties.setProperty(CalciteConnectionProperty.CASE_SENSITIVE.camelName(),
		                        String.valueOf(mConfig.getParserConfig().caseSensitive()));

		// path(null) is the full path from the root to the default schema, used for unqualified
		// names.
		return new CalciteCatalogReader(CalciteSchema.from(aRootSchema), CalciteSchema.from(aDefaultSchema).path(null),
		                                mCluster.getTypeFactory(), new CalciteConnectionConfigImpl(aProperties));
	}
}
