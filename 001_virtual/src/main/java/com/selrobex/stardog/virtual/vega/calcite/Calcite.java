package com.selrobex.stardog.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.rel.RelRoot;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;

/**
 * Calcite framework defaults shared by every virtual graph.
 */
public final class Calcite {

	/**
	 * Scans made with a RelBuilder go through the table's own translation, so a JDBC table becomes a
	 * {@link JdbcTableScan} just as it does when a SQL view is parsed.
	 */
	private static final RelFactories.TableScanFactory TABLE_SCAN_FACTORY = (theCluster, theTable) ->
		theTable.toRel(new RelOptTable.ToRelContext() {
			@Override
			public RelOptCluster getCluster() {
				return theCluster;
			}

			@Override
			public RelRoot expandView(RelDataType rowType, String queryString, List<String> schemaPath, List<String> viewPath) {
				throw new UnsupportedOperationException("Views are not expanded: " + viewPath);
			}
		});

	private Calcite() {
		throw new AssertionError();
	}

	public static Frameworks.ConfigBuilder getConfigBuilderWithDefaults() {
		return Frameworks.newConfigBuilder()
		                 .context(Contexts.of(TABLE_SCAN_FACTORY));
	}

	/**
	 * @param theQuoting name of a {@link Quoting} (e.g. DOUBLE_QUOTE, BACK_TICK, BRACKET), or null to keep the dialect's
	 */
	public static SqlParser.Config buildParserConfig(SqlParser.ConfigBuilder theBase, String theQuoting) {
		if (theQuoting != null) {
			theBase.setQuoting(Quoting.valueOf(theQuoting.trim().toUpperCase()));
		}
		return theBase.build();
	}

	/**
	 * A cluster of its own, with a planner and a type factory built from the given configuration.
	 */
	public static RelOptCluster buildCluster(FrameworkConfig theConfig) {
		VolcanoPlanner aPlanner = new VolcanoPlanner(theConfig.getCostFactory(), theConfig.getContext());
		aPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE);
		JavaTypeFactory aTypeFactory = new JavaTypeFactoryImpl(theConfig.getTypeSystem());
		return RelOptCluster.create(aPlanner, new RexBuilder(aTypeFactory));
	}
}
