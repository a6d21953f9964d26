package com.selrobex.stardog.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.type.RelDataTypeFactory;

/**
 * A schema without tables. It owns the synthetic tables that are only referred to by name, such as the empty table
 * literals are selected from and the table expression of a property path.
 */
public final class EmptySchema implements RelOptSchema {

	public static final EmptySchema INSTANCE = new EmptySchema();

	private final RelDataTypeFactory mTypeFactory = new JavaTypeFactoryImpl();

	private EmptySchema() {
	}

	@Override
	public RelOptTable getTableForMember(List<String> names) {
		return null;
	}

	@Override
	public RelDataTypeFactory getTypeFactory() {
		return mTypeFactory;
	}

	@Override
	public void registerRules(RelOptPlanner planner) {
	}
}
