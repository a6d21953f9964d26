/*
 * Finds inputs of a conjunctive query that scan the same relation and are joined to each other on
 * a unique key, drops the redundant ones, and rebuilds the query with the remaining inputs.
 * optimize drives three steps in order: computeReplacements decides which input ids to drop and
 * what survivor each maps to, removeReplacedInputs deletes them from the shared inputs map, and
 * transformFieldRefs rewrites every field reference onto the survivors and renumbers inputs
 * contiguously. transformFieldRefs is static so the foreign-key elimination can reuse it with an
 * identity input map.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EliminateSelfJoins {

    private static final Logger LOGGER = LoggerFactory.getLogger(EliminateSelfJoins.class);
    private RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;

    /**
     * Input id to relation, taken from the query; removeReplacedInputs mutates it, and
     * transformFieldRefs builds the new query from what remains.
     */
    private final Map<Integer, RelNode> inputs;

    public EliminateSelfJoins(final RelBuilderContext theRelBldCtx, final ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        cq = theCq;
        inputs = cq.getIndexedInputs();
    }


    /**
     * Inputs with equal digests land in one list, so only structurally identical relations are
     * ever compared with each other.
     */
    private Collection<List<Map.Entry<Integer, RelNode>>> getRelClasses() {
        return inputs.entrySet()
            .stream()
            .collect(Collectors.groupingBy(e -> e.getValue().getDigest()))
            .values();
    }

    /**
     * Maps each dropped input id to an earlier input of the same class that it duplicates. An
     * earlier input already in the map is never used as a target, so targets are never themselves
     * dropped.
     */
    private Map<Integer, Integer> computeReplacements() {
        Map<Integer, Integer> inputReplacements = new HashMap<>();

        getRelClasses().forEach(tables -> {
            for (int idX = 1; idX < tables.size(); idX++) {
                Map.Entry<Integer, RelNode> x = tables.get(idX);
                RelNode rx = x.getValue();

                for (int idY = 0; idY < idX; idY++) {
                    Map.Entry<Integer, RelNode> y = tables.get(idY);
                    if (inputReplacements.containsKey(y.getKey()))
                        continue;

                    // Only join pairs on the same column index count. For example, pairs (2.f1,
                    // 0.f1) and (2.f3, 0.f4) yield the bit set {1}, since f3 and f4 differ.
                    ImmutableBitSet joinedFields = cq.getFieldConstraints()
                        .joinKey(x.getKey(), y.getKey())
                        .filter(Pair.pairBiFunction((FieldRef fr1, FieldRef fr2) -> fr1.getField() == fr2.getField())::apply)
                        .map(Pair::first)
                        .map(FieldRef::getField)
                        .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableBitSet::of));

                    // Without any same-column join, the two scans may refer to different rows, so
                    // neither can stand in for the other.
                    if (joinedFields.isEmpty())
                        continue;

                    // With the joined columns unique, each row of x matches exactly one row of y,
                    // so x adds nothing. A null answer means uniqueness is unknown and is handled
                    // like false.
                    Boolean aColumnsUnique = RelMetadataQuery.instance().areColumnsUnique(rx, joinedFields, true);
                    if (aColumnsUnique == null || !aColumnsUnique)
                        continue;

                    int replaceWith = y.getKey();
                    if (inputReplacements.containsKey(replaceWith)) {
                        replaceWith = inputReplacements.get(replaceWith);
                    }

                    inputReplacements.put(x.getKey(), replaceWith);
                }
            }
        });
        return inputReplacements;
    }

    private void removeReplacedInputs(Map<Integer, Integer> inputReplacements) {
        inputReplacements.keySet().forEach(inputs::remove);

        // Every replacement target must still be an input, otherwise references would be rewritten
        // to a relation that no longer exists.
        Set<Integer> lostTables = inputReplacements.values().stream()
            .filter(i -> !inputs.containsKey(i))
            .collect(Collectors.toSet());
        Preconditions.checkState(lostTables.isEmpty(), "Lost tables: " + lostTables);
    }

    // rebuild a cq replacing and renumbering input ids
    static ConjunctiveQuery transformFieldRefs(final RelBuilderContext theRelBldCtx,
                                   final Map<Variable, TermMap> theVarBindings,
                                   final Map<Integer, RelNode> theInputs,
                                   final FieldConstraints theFieldConstraints,
                                   final List<Pair<RexNode, String>> theProjExprs,
                                   final Set<Variable> theAssuredBindings,
                                   final UnaryOperator<Integer> inputMap) {

        // renumber the field constraints, rewriting input ids
        Map<Integer, Integer> finalInputIds = new HashMap<>();
        // New ids follow the key iteration order of the map: with keys 0, 1 and 3 left, they
        // become 0, 1 and 2.
        theInputs.keySet().forEach(i -> {
            finalInputIds.put(i, finalInputIds.size());
        });
        // inputMap is applied first to send a dropped input to its survivor, then the result is
        // renumbered. For example, with 2 mapped to 0 and keys {0, 1} left, a reference to input 2
        // ends on input 0.
        UnaryOperator<FieldRef> inputRenumberingTransform =
            FieldRef.liftOverInput(
                Functional.compose(
                    Functional.wrapPartialWithIdentity(finalInputIds::get),
                    Functional.wrapPartialWithIdentity(inputMap))
                    ::apply);

        Optional<FieldConstraints> newFieldConstraints =
            theFieldConstraints.map(inputRenumberingTransform);

        // When remapping the constraints gives no result, the whole query becomes the empty query.
        if (newFieldConstraints.isPresent()) {

            // renumber the inputs referenced by the variable bindings
            Map<Variable, TermMap> newBindings =
                Maps.transformValues(theVarBindings, TermMap.liftOverFieldRefs(inputRenumberingTransform)::apply);

            // adjust expressions as well
            Function<Pair<RexNode, String>, Pair<RexNode, String>> mapInputsInExprs =
                Pair.liftOverFirst(FieldRef.rexMapFieldRef(inputRenumberingTransform));


            // The values list is read from the same map as the renumbering keys, so each input's
            // list position equals its new id.
            return new ConjunctiveQuery(
                theRelBldCtx,
                newBindings,
                new ArrayList<>(theInputs.values()),
                newFieldConstraints.get(),
                // Lists.transform() creates views, so collect them in proper lists
                theProjExprs.stream()
                    .map(mapInputsInExprs)
                    .collect(Collectors.toList()),
                theAssuredBindings);
        }
        else {
            return ConjunctiveQueries.empty(theRelBldCtx);
        }
    }

    /**
     * Optimize the ConjunctiveQuery by eliminating self joins.
     * In this case, we should only make sure to replace all references
     * to the removed table by their equivalent in the other table
     *
     * @return an optimized CQ
     */
    public ConjunctiveQuery optimize() {
        // step 1: compute replacements
        Map<Integer, Integer> inputReplacements = computeReplacements();

        // No duplicate found, so the original query is returned without any rebuild.
        if (inputReplacements.isEmpty())
            return cq;

        LOGGER.debug("Table replacements: {}", inputReplacements);

        // step 2: remove replaced nodes from inputs
        removeReplacedInputs(inputReplacements);

        // step 3: replace field refs accordingly
        return transformFieldRefs(
            mRelBldCtx,
            cq.getRawVarBindings(),
            inputs,
            cq.getFieldConstraints(),
            cq.getProjExprs(),
            cq.getAssuredBindings(),
            inputReplacements::get);
    }
}
