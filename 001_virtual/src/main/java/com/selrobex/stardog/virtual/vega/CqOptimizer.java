/*
 * Rewrites a conjunctive query in two steps, holding the current query in a mutable field that
 * each step replaces. First it drops projection expressions that no binding or constraint refers
 * to and renumbers the rest densely. Then it repeatedly applies FK-join and self-join elimination
 * until the number of inputs stops falling. optimize is the entry point and runs the two steps in
 * that order.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CqOptimizer {

    /**
     * Logs under the CqToRelNode logger name, so output appears there.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);
    private final RelBuilderContext mRelBldCtx;
    /**
     * Replaced by each step. The result is read back from this field by optimize.
     */
    private ConjunctiveQuery cq;

    public CqOptimizer(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        mRelBldCtx = theRelBldCtx;
        this.cq = cq;
    }

    /**
     * The isEmpty check only skips queries that have already been translated to an empty relation.
     */
    private void pruneUnusedProjectionExpressions() {
        if (cq.isEmpty()) {
            return;
        }

        // Keyed by position in a TreeMap so that the surviving indices are later visited in
        // ascending order.
        TreeMap<Integer, Pair<RexNode, String>> indexedProjExprs
                = IntStream.range(0, cq.getProjExprs().size())
                           .boxed()
                           .collect(Collectors.toMap(Function.identity(),
                                                                                              cq.getProjExprs()::get,
                                                                                              (u, v) -> {throw new UnsupportedOperationException();},
                                                                                              TreeMap::new));

        // Projection indices referenced by any variable binding through input -1.
        Set<Integer> boundProjExprs = cq.getRawVarBindings()
                                        .values()
                                        .stream()
                                        .map(TermMap::getFieldRefs)
                                        .flatMap(Collection::stream)
                                        .filter(FieldRef.isInput(-1))
                                        .map(FieldRef::getField)
                                        .collect(Collectors.toSet());

        // Projection indices used by constraints, from both sides of field pairs and from
        // field-to-constant constraints.
        Set<Integer> constrainedProjExprs = Stream.concat(cq.getFieldConstraints()
                                                            .pairsForInput(-1)
                                                            .flatMap(pair -> Stream.of(pair.first, pair.second)),
                                                          cq.getFieldConstraints()
                                                            .constantsForInput(-1)
                                                            .map(Pair::first))
                                                  .map(FieldRef::getField)
                                                  .distinct()
                                                  .collect(Collectors.toSet());

        // The difference is a view over the map's own key set, so it is copied before removing, to
        // avoid modifying the collection while iterating it.
        new HashSet<>(Sets.difference(indexedProjExprs.keySet(),
                                      Sets.union(boundProjExprs,
                                                 constrainedProjExprs))).forEach(indexedProjExprs::remove);

        Map<Integer, Integer> newProjExprIds = new HashMap<>();
        // Each kept index gets the current map size as its new id, giving dense ids in ascending
        // order. For example, kept {0,2,5} maps to 0→0, 2→1, 5→2.
        indexedProjExprs.keySet().forEach(i -> newProjExprIds.put(i, newProjExprIds.size()));

        // Only projection references (input -1) are renumbered. References into real inputs are
        // unchanged.
        UnaryOperator<FieldRef> reassign = fr -> fr.getInput() == -1
                                                 ? FieldRef.liftOverField(Functional.wrapPartialWithIdentity(newProjExprIds::get)).apply(fr)
                                                 : fr;

        // Bindings and constraints are rewritten with the same renumbering so that they still
        // address the kept projections. Inputs and assured bindings carry over unchanged.
        cq = new ConjunctiveQuery(mRelBldCtx,
                                  Maps.transformValues(cq.getRawVarBindings(),
                                                       TermMap.liftOverFieldRefs(reassign)::apply),
                                  cq.getInputs(),
                                  cq.getFieldConstraints().simpleMap(reassign),
                                  new ArrayList<>(indexedProjExprs.values()),
                  cq.getAssuredBindings());
    }

    private void optimizeJoins() {
        if (cq.isEmpty()) {
            return;
        }

        int prevSize;
        // Each round may remove inputs, and removing one can expose further eliminations. The loop
        // ends once a round removes none, which must happen because the count cannot fall below
        // zero.
        do {
            prevSize = cq.getInputs().size();

            // eliminate FK join conditions
            cq = new EliminateFkJoins(mRelBldCtx, cq).optimize();
            cq = new EliminateSelfJoins(mRelBldCtx, cq).optimize();

            // Debug-only check that every FieldRef in the bindings names an existing input and
            // field, or an existing projection when the input is -1. It throws
            // IllegalArgumentException otherwise.
            if (LOGGER.isDebugEnabled()) {
                cq.getRawVarBindings()
                  .values()
                  .stream()
                  .map(TermMap::getFieldRefs)
                  .flatMap(Collection::stream)
                  .forEach(fr -> {
                      int inputId = fr.getInput();
                      int fieldIndex = fr.getField();
                      if (cq.getInputs().size() <= inputId) {
                          throw new IllegalArgumentException("Unknown input: " + fr);
                      }

                      if (inputId == -1) {
                          ImmutableList<Pair<RexNode, String>> projExprs = cq.getProjExprs();
                          if (fieldIndex >= projExprs.size()) {
                              throw new IllegalArgumentException("Unknown projection expression: " + fr);
                          }
                      } else {
                          RelNode input = cq.getInputs().get(inputId);
                          List<RelDataTypeField> fields = input.getRowType().getFieldList();
                          if (fieldIndex >= fields.size()) {
                              throw new IllegalArgumentException("Unknown field: " + fr);
                          }
                      }
                  });
            }
        } while (cq.getInputs().size() < prevSize);
    }

    /**
     * Stateless entry point: builds a fresh optimizer for each call, so no state is shared between
     * calls.
     */
    public static ConjunctiveQuery optimize(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        CqOptimizer optimizer = new CqOptimizer(theRelBldCtx, cq);
        optimizer.pruneUnusedProjectionExpressions();
        optimizer.optimizeJoins();
        return optimizer.cq;
    }
}
