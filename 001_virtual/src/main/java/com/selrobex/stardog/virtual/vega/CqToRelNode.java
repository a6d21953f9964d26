package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.vega.calcite.PullFiltersIntoJoin;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.FilterJoinRule;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates a ConjunctiveQuery into a Calcite plan. Inputs are joined one at a time so the tree
 * stays left deep, and every constraint becomes a filter on a single joined row.
 */
public class CqToRelNode {
    private final RelBuilderContext mRelBldCtx;
    private static final Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);

    private ConjunctiveQuery cq;
    /**
     * Maps an input id to the position of its first column in the joined row. For example, inputs
     * of 3 and 4 columns added in that order get offsets 0 and 3. Id -1 (the projection
     * expressions) gets the total width, 7.
     */
    private final Map<Integer, Integer> mInputToFieldOffset = new HashMap<>();
    private int mCurrFieldOffset = 0;

    private Map<Integer, RelNode> mIndexedInputs;

    public CqToRelNode(final RelBuilderContext theRelBldCtx, final ConjunctiveQuery cq) {
        mRelBldCtx = theRelBldCtx;
        this.cq = cq;
    }

    /**
     * Uses the smallest member of the field's equivalence class, so every field of a class maps to
     * the same column. The input of that member must already have an offset recorded.
     */
    private FieldRef getCanonicalRef(FieldRef fr) {
        Preconditions.checkNotNull(fr);
        ImmutableSet<FieldRef> fc = cq.getFieldConstraints().fieldsInClass(fr);
        FieldRef canonicalRef = fc.stream().min(Comparator.naturalOrder()).get();

        RelDataType type = canonicalRef.getType();
        return new FieldRef(
            0,
            mInputToFieldOffset.get(canonicalRef.getInput()) + canonicalRef.getField(),
            type);
    }

    /**
     * Rewrites a field as a column of the joined row. For example, field 2 of an input at offset 3
     * becomes field 5 of input 0. The input's offset must already be recorded.
     */
    private FieldRef offsetField(FieldRef fr) {
        return FieldRef
            .incFieldBy(mInputToFieldOffset.get(fr.getInput()))
            .andThen(FieldRef.liftOverInput(t -> 0))
            .apply(fr);
    }

    private void addInput(int input) {
        RelNode rel = mIndexedInputs.get(input);
        mRelBldCtx.mRelBuilder.push(rel);
        // The first input is only pushed. Each later input is joined with the current top without
        // a condition, and the conditions are added as filters below.
        if (mCurrFieldOffset != 0)
            mRelBldCtx.mRelBuilder.join(JoinRelType.INNER);


        // The offset is recorded before the width is added, so offsetField resolves this input's
        // own fields in the filters that follow.
        mInputToFieldOffset.put(input, mCurrFieldOffset);
        mCurrFieldOffset += rel.getRowType().getFieldCount();

        // add filters for constant-valued fields of this input
        Stream<RexNode> constantFilters = cq.getFieldConstraints()
            .constantsForInput(input)
            .map(p -> Pair.create(offsetField(p.first), p.second))
            .sorted(Comparator.comparing(pr -> pr.first))
            .map(Pair.pairBiFunction(mRelBldCtx::exprToLiteralComparison));

        constantFilters.forEach(mRelBldCtx.mRelBuilder::filter);

        // add equality filters between fields of this input
        // (only generate filters for the non-constants, to avoid double-filtering)
        Stream<RexNode> sameFieldFilters = cq.getFieldConstraints()
            .pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input))
            .sorted(Pair.comparator())
            .distinct()
            .map(p -> Pair.create(offsetField(p.first), offsetField(p.second)))
            .map(Pair.pairBiFunction(mRelBldCtx.mRelBuilder::equals));
        sameFieldFilters.forEach(mRelBldCtx.mRelBuilder::filter);

        // add equality filters between this input and the inputs already added
        Stream<RexNode> crossInputFilters = cq.getFieldConstraints()
            .pairsForInputFilterTargetNoConst(
                input,
                fr -> fr.getInput() != -1 &&
                    !FieldRef.mapOverInput(mIndexedInputs::containsKey).apply(fr))
            .map(p -> Pair.create(offsetField(p.first), offsetField(p.second)))
            .map(FieldRef.normalizeFrPair)
            .sorted(Pair.comparator())
            .map(Pair.pairBiFunction(mRelBldCtx.mRelBuilder::equals));
        crossInputFilters.forEach(mRelBldCtx.mRelBuilder::filter);

    }

    private void addProjectionExpressions() {
        // Projection columns are appended after all input columns. Projection expression n
        // therefore lands at mCurrFieldOffset + n.
        mInputToFieldOffset.put(-1, mCurrFieldOffset);

        List<String> fieldNames = new ArrayList<>();
        // Keeps every existing column under its name, then appends one named column per projection
        // expression.
        List<RexNode> baseProj = mRelBldCtx.mRelBuilder.peek()
            .getRowType()
            .getFieldList()
            .stream()
            .peek(f -> fieldNames.add(f.getName()))
            .map(f -> new FieldRef(0, f.getIndex(), f.getType()))
            .collect(Collectors.toList());

        cq.getProjExprs().forEach(expr -> {
            fieldNames.add(expr.second);
            baseProj.add(
                // rewrite the field refs as input refs into the joined row
                expr.first.accept(FieldRef.rexFieldRefToInputRef(fr -> getCanonicalRef(fr).getField())));
        });
        mRelBldCtx.mRelBuilder.project(baseProj, fieldNames);
    }

    /**
     * Field n of input -1 stands for the nth projection expression. This must run after
     * addProjectionExpressions, which records the offset for -1.
     */
    private void addOtherConstraints(Map<Variable, TermMap> newVarBindings) {
        // add field constraints between fields in the projection result
        // compose two lookups: field ref -(1)-> rex -(2)-> rex
        // (1) get the nth projection expression
        // (2) offset all of its field refs w/the correct (fixed) input offset
        Function<FieldRef, RexNode> projExprToRex =
            Functional.compose(cq.getProjExprs()::get, FieldRef::getField)
                .andThen(Pair::first)
                .andThen(FieldRef.rexMapFieldRef(this::offsetField));

        // comparisons involving projection expressions
        Stream<RexNode> projectionEqualities = cq.getFieldConstraints()
            .pairsForInput(-1)
            .map(FieldRef.normalizeFrPair)
            .sorted(Pair.comparator())
            .distinct()
            .map(Pair.liftOverFirst(fr -> fr.getInput() == -1 ? projExprToRex.apply(fr) : offsetField(fr)))
            .map(Pair.liftOverSecond(fr -> fr.getInput() == -1 ? projExprToRex.apply(fr) : offsetField(fr)))
            .map(Pair.pairBiFunction(mRelBldCtx.mRelBuilder::equals));
        projectionEqualities.forEach(mRelBldCtx.mRelBuilder::filter);

        // comparisons with literals
        Stream<RexNode> constantFilters = cq.getFieldConstraints()
            .constantsForInput(-1)
            .sorted(Comparator.comparing(Pair::first))
            .map(Pair.liftOverFirst(projExprToRex))
            .map(Pair.pairBiFunction(mRelBldCtx::exprToLiteralComparison));
        constantFilters.forEach(mRelBldCtx.mRelBuilder::filter);


        // add filters from opaque constraints
        Stream<RexNode> opaqueFilters = cq.getFieldConstraints()
            .getOpaqueConstraints()
            .stream()
            .map(FieldRef.rexMapFieldRef(this::getCanonicalRef));
        opaqueFilters.forEach(mRelBldCtx.mRelBuilder::filter);

        // add NOT NULL filters for fields that are bound to assured variables
        Stream<RexNode> assuredNotNull = newVarBindings.entrySet()
            .stream()
            .filter(e -> cq.getAssuredBindings().contains(e.getKey()))
            .map(Map.Entry::getValue)
            .map(TermMap::getFieldRefs)
            .flatMap(Collection::stream)
            .map(mRelBldCtx.mRelBuilder::isNotNull);
        assuredNotNull.forEach(mRelBldCtx.mRelBuilder::filter);
    }

    public RelQuery build() {
        return build(true);
    }

    public RelQuery build(boolean optimized) {

        // The optimizer runs only when requested and when some variable is bound.
        if (optimized && !cq.getRawVarBindings().isEmpty())
            cq = CqOptimizer.optimize(mRelBldCtx, cq);

        // A query without inputs yields the empty relation.
        if (cq.getInputs().size() == 0) {
            return mRelBldCtx.empty();
        }

        // work on a map of integer-indexed inputs
        mIndexedInputs = IntStream.range(0, cq.getInputs().size())
            .boxed()
            .collect(Collectors.toMap(Function.identity(), cq.getInputs()::get));

        // iterative build phase:
        // - walk the inputs along the join graph
        // - add them one by one in the RelBuilder, so that the underlying AST stays left deep
        int input = 0; // start somewhere
        // Each step prefers an unprocessed input constrained against the input just added, so
        // joins follow the constraint graph. Otherwise it takes any remaining input. -1 is chosen
        // only when the map is empty, which ends the loop.
        while (!mIndexedInputs.isEmpty()) {
            addInput(input);
            // Removal must come after addInput, because the cross-input filter there relies on the
            // current input still being in the map.
            mIndexedInputs.remove(input); // remove the newly added input from the map
            // find the next input by taking one joined with the current input if there is a connection
            input =
                cq.getFieldConstraints()
                    .pairsForInputFilterTarget(input, FieldRef.isInput(input).negate())
                    .map(Pair::second)
                    .map(FieldRef::getInput)
                    .filter(mIndexedInputs::containsKey)
                    .findFirst()
                    // else take any not-processed input
                    .orElse(mIndexedInputs.isEmpty() ? -1 : mIndexedInputs.keySet().iterator().next());
        }

        if (!cq.getProjExprs().isEmpty()) {
            addProjectionExpressions();
        }

        // map the var bindings onto the canonical field refs of the joined row
        Map<Variable, TermMap> newVarBindings =
            Maps.transformValues(cq.getRawVarBindings(), TermMap.liftOverFieldRefs(this::getCanonicalRef)::apply);

        addOtherConstraints(newVarBindings);

        // The filters added above are pushed through projects, merged, and moved into the joins.
        RelNode relNode = mRelBldCtx.applyRules(
            mRelBldCtx.mRelBuilder.build(),
            FilterProjectTransposeRule.INSTANCE,
            FilterMergeRule.INSTANCE,
            FilterJoinRule.FILTER_ON_JOIN,
            PullFiltersIntoJoin.INSTANCE);

        return new SimpleRelQuery(mRelBldCtx, relNode, ImmutableMap.copyOf(newVarBindings));
    }
}
