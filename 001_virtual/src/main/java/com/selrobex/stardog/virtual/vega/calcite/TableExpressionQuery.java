/*
 * Represents a recursive common table expression as a node with two inputs: the table expression
 * at ordinal 0 and the body at ordinal 1. A node is created with only the table expression.
 * setBody must run before the row type, the row count or the inputs are asked for, since the row
 * type comes from the body. Either input can be replaced later, and every change recomputes the
 * digest.
 */
package com.selrobex.stardog.virtual.vega.calcite;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;

/**
 * A recursive common table expression: {@code WITH RECURSIVE name(fieldNames) AS (tableExpression) body}. The table
 * expression refers to itself, and the body to it, by name. The rows are those of the body, which is set once the
 * query around the table expression has been translated.
 */
public class TableExpressionQuery extends AbstractRelNode {

	/**
	 * Not final, since replaceInput can swap it.
	 */
	private RelNode mTableExpression;

	/**
	 * Null until setBody runs; until then getInputs fails, because Guava's ImmutableList rejects
	 * null elements.
	 */
	private RelNode mBody;

	private final String mName;

	private final List<String> mFieldNames;

	public TableExpressionQuery(RelNode theTableExpression, String theName, List<String> theFieldNames) {
		// The node takes its cluster from the table expression.
		super(theTableExpression.getCluster(), theTableExpression.getCluster().traitSetOf(Convention.NONE));
		mTableExpression = theTableExpression;
		mName = theName;
		mFieldNames = ImmutableList.copyOf(theFieldNames);
	}

	public void setBody(RelNode theBody) {
		mBody = theBody;
		// The digest lists the body as an input, so it is recomputed once the body is known.
		recomputeDigest();
	}

	public RelNode getTableExpression() {
		return mTableExpression;
	}

	public RelNode getBody() {
		return mBody;
	}

	public String getName() {
		return mName;
	}

	public List<String> getFieldNames() {
		return mFieldNames;
	}

	@Override
	public List<RelNode> getInputs() {
		// replaceInput and copy rely on this order: ordinal 0 is the table expression and 1 is the
		// body.
		return ImmutableList.of(mTableExpression, mBody);
	}

	@Override
	public void replaceInput(int ordinalInParent, RelNode p) {
		// Any ordinal other than 0 replaces the body.
		if (ordinalInParent == 0) {
			mTableExpression = p;
		}
		else {
			mBody = p;
		}
		recomputeDigest();
	}

	@Override
	public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
		// The trait set argument is ignored; the copy gets Convention.NONE and the cluster of the
		// new table expression.
		TableExpressionQuery aCopy = new TableExpressionQuery(inputs.get(0), mName, mFieldNames);
		aCopy.setBody(inputs.get(1));
		return aCopy;
	}

	@Override
	protected RelDataType deriveRowType() {
		Preconditions.checkState(mBody != null, "The body of table expression %s is not set", mName);
		return mBody.getRowType();
	}

	@Override
	public double estimateRowCount(RelMetadataQuery mq) {
		// The estimate is the body's row count alone.
		return mq.getRowCount(mBody);
	}

	@Override
	public RelWriter explainTerms(RelWriter pw) {
		return super.explainTerms(pw)
		            .input("tableExpression", mTableExpression)
		            .input("body", mBody)
		            .item("name", mName)
		            .item("fields", mFieldNames);
	}
}
