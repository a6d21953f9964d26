/*
 * Builds a UNION ALL of two relational queries and keeps each query's variable-to-term bindings
 * valid against the combined columns. getStrategy picks one of two strategies by enum name and
 * builds it around a shared RelBuilderContext. Each strategy keeps per-call state in its fields,
 * so union runs setContext first. The coalescing strategy keeps every column of both sides side by
 * side and pads each side with typed nulls for the other side's columns, while the embedded
 * strategy builds columns variable by variable and shares columns for variables bound on both
 * sides. Both push two forced projections, union them, merge stacked projections with a rule and
 * wrap the result in a SimpleRelQuery.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.vega.calcite.VegaProjectMergeRule;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.ProjectMergeRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;

public class RelUnions {

	/**
	 * Names the strategies that getStrategy accepts; each one maps to a constructor in
	 * unionStrategies.
	 */
	public static enum UnionStrategy {
		COALESCED,
		EMBEDDED
	}

	public static final UnionStrategy DEFAULT_STRATEGY = RelUnions.UnionStrategy.COALESCED;

	/**
	 * Maps each strategy name to a constructor that takes the builder context, so getStrategy can
	 * build a new strategy on every call.
	 */
	private static final ImmutableMap<UnionStrategy, Function<RelBuilderContext, RelUnionStrategy>> unionStrategies =
		ImmutableMap.<UnionStrategy, Function<RelBuilderContext, RelUnionStrategy>>builder()
			.put(RelUnions.UnionStrategy.COALESCED, CoalescingRelUnionStrategy::new)
			.put(RelUnions.UnionStrategy.EMBEDDED, EmbeddedRelUnionStrategy::new)
			.build();

	/**
	 * Key set of the map above, so it holds exactly the names that getStrategy can resolve.
	 */
	public static final Set<UnionStrategy> UNION_STRATEGIES = RelUnions.unionStrategies.keySet();

	/**
	 * Returns a new strategy instance on every call; a name with no constructor in the map is
	 * rejected with IllegalArgumentException.
	 */
	static RelUnionStrategy getStrategy(UnionStrategy name, RelBuilderContext theRelBldCtx) {
		Function<RelBuilderContext, RelUnionStrategy> strategyCtor = RelUnions.unionStrategies.get(name);
		if (strategyCtor == null) {
			throw new IllegalArgumentException("Unknown union strategy: " + name);
		}
		return strategyCtor.apply(theRelBldCtx);
	}

	/**
	 * State shared by both strategies: setContext fills mLeft, mRight and their projections, which
	 * the subclasses read and, in the coalescing case, append to.
	 */
	abstract static class RelUnionStrategy {

		protected final RelBuilderContext mRelBldCtx;

		protected final RelBuilder mRelBuilder;
		protected RelQuery mLeft, mRight;
		protected List<Pair<RexNode, String>> mLeftProjection;
		protected List<Pair<RexNode, String>> mRightProjection;

		protected RelUnionStrategy(RelBuilderContext theRelBldCtx) {
			this.mRelBldCtx = theRelBldCtx;
			this.mRelBuilder = theRelBldCtx.mRelBuilder;
		}

		/**
		 * Pairs each output field of rel with its name, in row-type order; copying into an
		 * ArrayList makes the list growable, which embedConstants needs when it appends constant
		 * columns to it.
		 */
		private List<Pair<RexNode, String>> extractProjection(RelNode rel) {
			return new ArrayList<>(Lists.transform(rel.getRowType().getFieldList(), f -> {
				return Pair.create(FieldRef.of0(f), f.getName());
			}));

		}

		/**
		 * Must run before anything reads mLeft, mRight or the projections; each side first gets
		 * the context's minimal projection, and the projections are read from those new rel nodes,
		 * not from the inputs.
		 */
		protected void setContext(RelQuery theLeft, RelQuery theRight) {
			mLeft = mRelBldCtx.addMinimalProjection(theLeft);
			mRight = mRelBldCtx.addMinimalProjection(theRight);

			mLeftProjection = extractProjection(mLeft.getRelNode());
			mRightProjection = extractProjection(mRight.getRelNode());
		}

		public abstract RelQuery union(RelQuery left, RelQuery right);

	}


	private static class CoalescingRelUnionStrategy extends RelUnionStrategy {

		CoalescingRelUnionStrategy(RelBuilderContext theRelBldCtx) {
			super(theRelBldCtx);
		}

		/**
		 * Right-side refs are shifted by the left column count because the right's columns follow
		 * the left's in the combined row: with 3 left columns, right field 1 becomes field 4. A
		 * variable bound on both sides becomes a CoalescingTermMap of left then right, and the
		 * refs are made nullable because each column holds nulls in the other side's rows.
		 */
		private Map<Variable, TermMap> mergeBindings(Map<Variable, TermMap> leftBindings,
		                                             Map<Variable, TermMap> rightBindings) {
			Map<Variable, TermMap> allBindings = Maps.newHashMap(leftBindings);
			Maps.transformValues(rightBindings,
				TermMap.liftOverFieldRefs(FieldRef.incFieldBy(mLeftProjection.size()))::apply)
				.forEach((Variable var, TermMap tm) -> {
					TermMap lBinding = allBindings.get(var);
					allBindings.put(var, lBinding != null
						? new CoalescingTermMap(lBinding, tm)
						: tm);
				});

			// lift all FieldRef to nullable:
			return Maps.transformValues(allBindings,
				TermMap.liftOverFieldRefs(FieldRef.toNullable(mRelBldCtx.getCluster().getTypeFactory()))::apply);
		}


		@Override
		@SuppressWarnings("unchecked")
		public RelQuery union(RelQuery theLeft, RelQuery theRight) {
			this.setContext(theLeft, theRight);
			// Clearing the parameters leaves only mLeft and mRight, which carry the minimal
			// projection, for use below.
			theLeft = theRight = null;

			// Both embedConstants calls finish before mergeBindings runs, so
			// mLeftProjection.size() already counts the left constant columns when the right refs
			// are shifted.
			Map<Variable, TermMap> allBindings = mergeBindings(embedConstants(mLeft.getVarBindings(), mLeftProjection), embedConstants(mRight.getVarBindings(), mRightProjection));

			// Computed after embedConstants has appended to both projections, so constant and
			// language columns get names too, in the column order both branches share.
			List<String> newFieldNames = Streams.concat(mLeftProjection.stream(), mRightProjection.stream())
				.map(Pair::second)
				.collect(Collectors.toList());

			// each side is padded with typed nulls for the columns of the other side
			Function<List<RexNode>, List<RexNode>> extractNullProjs = (List<RexNode> l) ->
				Lists.transform(l, p -> {
					// A null typed with the column's SQL type and precision keeps the column types
					// of the two branches aligned for the union.
					return mRelBldCtx.literalNull(p.getType().getSqlTypeName(), p.getType().getPrecision());
				});
			List<RexNode> origLeftProjects = mLeftProjection.stream().map(Pair::first).collect(Collectors.toList());
			List<RexNode> origRightProjects = mRightProjection.stream().map(Pair::first).collect(Collectors.toList());
			// Left rows carry the left columns followed by nulls for the right columns, and right
			// rows carry nulls followed by the right columns; with 3 left and 2 right columns,
			// both branches have 5.
			Iterable<RexNode> finalLeftProjection = Iterables.concat(origLeftProjects,
				extractNullProjs.apply(origRightProjects));
			Iterable<RexNode> finalRightProjection = Iterables.concat(extractNullProjs.apply(origLeftProjects),
				origRightProjects);

			// The final true forces the projection even when it would be trivial, so both branches
			// carry newFieldNames.
			mRelBuilder.push(mLeft.getRelNode())
				.project(finalLeftProjection, newFieldNames, true);
			mRelBuilder.push(mRight.getRelNode())
				.project(finalRightProjection, newFieldNames, true);

			// union(true) takes UNION ALL of the two nodes just pushed, and ProjectMergeRule then
			// merges stacked projections in the result.
			mRelBuilder.union(true);
			return new SimpleRelQuery(mRelBldCtx, mRelBldCtx.applyRules(mRelBuilder.build(), ProjectMergeRule.INSTANCE),
				allBindings);
		}

		/**
		 * Embeds constants into a projection separate from the main product, use this to embed
		 * constant values and constant languages into a projection that will later be concatenated.
		 * <p>
		 * Required for union, as you must have full compatible schemas.
		 *
		 * @param theVarBindings the var bindings to project from
		 * @param theProjects    the existing projections
		 */
		private Map<Variable, TermMap> embedConstants(Map<Variable, TermMap> theVarBindings,
		                                              List<Pair<RexNode, String>> theProjects) {
			return theVarBindings.entrySet()
				.stream()
				.map(Functional.mapEntryBiFunction((Variable var, TermMap tm) -> {
					// A constant becomes a column term map over a new column that holds its
					// literal; the new FieldRef index is the projection size before the append, so
					// with 4 columns the literal lands at index 4 under the normalized name
					// CONSTANT_ plus the variable name.
					if (tm.getType() == TermMap.TermMapType.CONSTANT) {
						RexNode rexLiteral = tm.toSql(mRelBldCtx);
						tm = new ColumnTermMap(new FieldRef(0, theProjects.size(), rexLiteral.getType()),
							tm.getDataType());
						theProjects.add(Pair.create(rexLiteral,
							mRelBldCtx.normalizeUnquotedFieldName("CONSTANT_" + var.getName())));
					} else if (tm.getType() == TermMap.TermMapType.COLUMN) {
						ColumnTermMap col = (ColumnTermMap)tm;
						if (col.getLang().isPresent()) {
							TermMap langTm = col.getLang().get();
							// Only a constant language tag moves into its own LANG_ column; the
							// value column stays, and a language held in a column is left as it
							// is.
							if (langTm.getType() == TermMap.TermMapType.CONSTANT) {
								RexNode rexLiteral = mRelBldCtx.mRelBuilder.literal((
									(ConstantTermMap)langTm).getConstant().stringValue());
								tm = new ColumnTermMap(col.getColumn(), tm.getDataType(),
									Optional.of(new ColumnTermMap(new FieldRef(0, theProjects.size(),
										rexLiteral.getType()))));
								theProjects.add(Pair.create(rexLiteral,
									mRelBldCtx.normalizeUnquotedFieldName("LANG_" + var.getName())));
							}
						}
					}
					// Term maps that are neither constant nor column pass through unchanged.
					return Pair.create(var, tm);
				}))
				.collect(Pair.toMap());
		}

	}

	/**
	 * Builds the new left and right projection lists in step, one entry per output column,
	 * together with the new bindings and column names.
	 */
	private static class EmbeddedRelUnionStrategy extends RelUnionStrategy {

		private List<RexNode> mNewLeftProjection;
		private List<RexNode> mNewRightProjection;
		private Map<Variable, TermMap> mNewBindings;
		private final List<String> mNewFieldNames = new ArrayList<>();

		EmbeddedRelUnionStrategy(RelBuilderContext theRelBldCtx) {
			super(theRelBldCtx);
		}

		@Override
		public RelQuery union(RelQuery theLeft, RelQuery theRight) {

			this.setContext(theLeft, theRight);
			theLeft = theRight = null;

			Map<Variable, TermMap> leftBindings = mLeft.getVarBindings();
			Map<Variable, TermMap> rightBindings = mRight.getVarBindings();

			// A view over both key sets, so each variable is visited once even when both sides
			// bind it.
			Sets.SetView<Variable> allVars = Sets.union(leftBindings.keySet(), rightBindings.keySet());
			mNewLeftProjection = new LinkedList<>();
			mNewRightProjection = new LinkedList<>();
			mNewBindings = new HashMap<>();
            allVars.forEach(v -> {
				if(leftBindings.containsKey(v) && rightBindings.containsKey(v)) {
					addSharedBinding(leftBindings, rightBindings, v);
				} else if(leftBindings.containsKey(v)) {
					addOneSidedBinding(v, leftBindings.get(v), mLeft.getRelNode().getRowType().getFieldList()::get, mNewLeftProjection, mNewRightProjection);
				} else {
					addOneSidedBinding(v, rightBindings.get(v), mRight.getRelNode().getRowType().getFieldList()::get, mNewRightProjection, mNewLeftProjection);
				}
				// Each branch adds the same number of entries to both sides; this check holds that
				// after every variable.
				Preconditions.checkState(mNewLeftProjection.size() == mNewRightProjection.size());
			});
			// Every added column must also have received a name.
			Preconditions.checkState(mNewLeftProjection.size() == mNewFieldNames.size());


			// fixUp adjusts the input references in the new expressions to the field types of this
			// side's input row before projecting.
			mRelBuilder.push(mLeft.getRelNode())
				.project(RexUtil.fixUp(mRelBuilder.getRexBuilder(),
					mNewLeftProjection,
					Lists.transform(mLeft.getRelNode().getRowType().getFieldList(),
						field -> field.getType())),
					mNewFieldNames, true);
			mRelBuilder.push(mRight.getRelNode())
				.project(RexUtil.fixUp(mRelBuilder.getRexBuilder(),
					mNewRightProjection,
					Lists.transform(mRight.getRelNode().getRowType().getFieldList(),
						field -> field.getType())),
					mNewFieldNames, true);

			mRelBuilder.union(true);
			// VegaProjectMergeRule merges the stacked projections here instead of
			// ProjectMergeRule.
			return new SimpleRelQuery(mRelBldCtx,
					mRelBldCtx.applyRules(mRelBuilder.build(), VegaProjectMergeRule.INSTANCE),
					mNewBindings);
		}

		/**
		 * Copies each field ref of t unchanged into the side that binds v and puts a typed null on
		 * the other side, naming the column after the source field. The refs are then remapped to
		 * their new positions: with 2 columns already built, t's first ref becomes column 2.
		 */
		private void addOneSidedBinding(Variable v, TermMap t, Function<Integer, RelDataTypeField> fields, List<RexNode> usedSideProjection, List<RexNode> unusedSideProjection) {
			Map<FieldRef, FieldRef> newFieldRefs = new HashMap<>();
			t.getFieldRefs().forEach(fr-> {
				newFieldRefs.put(fr,
						new FieldRef(0, usedSideProjection.size(), fr.getType()));
				usedSideProjection.add(fr);
				unusedSideProjection.add(mRelBldCtx.literalNull(fr.getType()));
				mNewFieldNames.add(fields.apply(fr.getField()).getName());
			});
			mNewBindings.put(v, t.mapFieldRefs(newFieldRefs::get));
		}

		//tuple of corresponding fields from two template term maps
		private List<Pair<FieldRef, FieldRef>> getCorrespondingTemplateFields(TermMap tm1, TermMap tm2) {
			// A null result here or from TemplateTermMap sends addSharedBinding to the type/value
			// encoding.
			if(tm1.getType() == TermMap.TermMapType.TEMPLATE && tm2.getType() == TermMap.TermMapType.TEMPLATE) {
				return ((TemplateTermMap)tm1).getCorrespondingTemplateFields((TemplateTermMap) tm2);
			}
		    return null;
		}

		/**
		 * When both maps are templates with matching fields, each pair becomes one column cast on
		 * both sides to their least restrictive type and named after the left field, and v keeps
		 * the left template remapped onto these columns. Otherwise v is encoded as a TYPE_ and a
		 * VAL_ column and bound to a VarTypeTermMap.
		 */
		private void addSharedBinding(Map<Variable, TermMap> theLeftBindings, Map<Variable, TermMap> theRightBindings, Variable v) {
			TermMap l = theLeftBindings.get(v);
			TermMap r = theRightBindings.get(v);
			List<Pair<FieldRef, FieldRef>> fields = getCorrespondingTemplateFields(l, r);
			if(fields != null) {
				Map<FieldRef, FieldRef> newLeftTemplateFields = new HashMap<>();
				fields.forEach(pair -> {
					RelDataType generalType = mRelBldCtx.getCluster().getTypeFactory()
							.leastRestrictive(Lists.newArrayList(pair.first.getType(), pair.second.getType()));
					FieldRef newField = new FieldRef(0, mNewLeftProjection.size(), generalType);
					newLeftTemplateFields.put(pair.first, newField);
					mNewLeftProjection.add(mRelBldCtx.mRelBuilder.getRexBuilder().ensureType(generalType, pair.first, true));
					mNewRightProjection.add(mRelBldCtx.mRelBuilder.getRexBuilder().ensureType(generalType, pair.second, true));
					mNewFieldNames.add(mLeft.getRelNode().getRowType().getFieldList().get(pair.first.getIndex()).getName());
				});
				mNewBindings.put(v, l.mapFieldRefs(newLeftTemplateFields::get));
			} else {
				// The type column holds the existing type field of a VarTypeTermMap, or a constant
				// ordinal of the type derived from the map's datatype.
				Function<TermMap, RexNode> getTypeExpression = (TermMap termMap) -> {
					if (termMap instanceof VarTypeTermMap) {
						return ((VarTypeTermMap) termMap).getTypeField();
					}
					return mRelBuilder.literal(VarTypeTermMap.typeOf(termMap.getDataType()).ordinal());
				};
				// A language tag held in a column can't be carried by the two-column encoding, so
				// it is rejected; constant or absent tags pass.
				Consumer<TermMap> assertNolang = (termMap) -> {
					if (termMap.getType() == TermMap.TermMapType.COLUMN) {
						ColumnTermMap col = (ColumnTermMap) termMap;
						TermMap.TermMapType lang = col.getLang().map(TermMap::getType).orElse(null);
						if(lang == TermMap.TermMapType.COLUMN) {
							throw new IllegalArgumentException("Cannot build union with language in mapping: " + termMap);
						}
					}
				};
				assertNolang.accept(l);
				assertNolang.accept(r);

				// Created before the add, so its index is the position of the type column.
				FieldRef typeField = new FieldRef(0, mNewLeftProjection.size(),
						mRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER));

				//prepare type fields
				mNewLeftProjection.add(getTypeExpression.apply(l));
				mNewRightProjection.add(getTypeExpression.apply(r));
				mNewFieldNames.add("TYPE_" + v.getName());

				RexNode leftExpr = l.toSql(mRelBldCtx);
				RexNode rightExpr = r.toSql(mRelBldCtx);
                RelDataType leftType = leftExpr.getType(), rightType = rightExpr.getType();
                // leastRestrictive returns null when the two types share no common type, which
                // selects the casting branch below.
                RelDataType generalType = mRelBldCtx.getCluster().getTypeFactory().leastRestrictive(Lists.newArrayList(leftExpr.getType(), rightExpr.getType()));
				BiFunction<RexNode, RelDataType, RexNode> castForProjection;
				// With no common type, a side of text makes both text of any length, since any value
				// casts to text but not every text to a number; else the side the other can be cast
				// to is used, left first; otherwise this throws. Only this branch adds casts.
				if(generalType == null) {
					if(SqlTypeUtil.inCharFamily(leftType) || SqlTypeUtil.inCharFamily(rightType)) {
						generalType = mRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
					} else if(SqlTypeUtil.canCastFrom(leftType, rightType, true)) {
						generalType = leftType;
					} else if(SqlTypeUtil.canCastFrom(rightType, leftType, true)) {
						generalType = rightType;
					} else {
						throw new IllegalArgumentException("Cannot build field with two incompatible types: " + leftType + ", " + rightType);
					}
					castForProjection = (expr, type) -> mRelBldCtx.getCluster().getRexBuilder().ensureType(type, expr, true);
				} else {
					castForProjection = (expr, type) -> expr;
				}
				RexNode leftExprTyped = castForProjection.apply(leftExpr, generalType);
				// The value column comes right after the type column, one index later.
				FieldRef valueField = new FieldRef(0, mNewLeftProjection.size(), generalType);
				mNewLeftProjection.add(leftExprTyped);
				mNewRightProjection.add(castForProjection.apply(rightExpr, generalType));

				mNewFieldNames.add("VAL_" + v.getName());
				TermMap t = new VarTypeTermMap(typeField, valueField);
				mNewBindings.put(v, t);
			}
		}
	}
}
