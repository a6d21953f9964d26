package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.vega.calcite.JdbcTableScan;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes a scanned parent table that is joined with a child table on all columns of a declared
 * foreign key, when nothing else needs the parent's data. References to the parent are redirected
 * to the matching child fields.
 */
public class EliminateFkJoins {

    private static final Logger LOGGER = LoggerFactory.getLogger(EliminateFkJoins.class);

    private RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;

    private final Map<Integer, RelNode> indexedInputs;
    private final List<Pair<Integer, JdbcTableScan>> tableScans;
    private final Map<Pair<String, String>, JdbcTableScan> tablesByQname;

    private FieldConstraints fieldConstraints;
    private Map<Variable, TermMap> varBindings;
    private List<Pair<RexNode, String>> projExprs;

    public EliminateFkJoins(final RelBuilderContext theRelBldCtx, final ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        cq = theCq;

        indexedInputs = theCq.getIndexedInputs();
        // Only JDBC table scans carry foreign key metadata, so other inputs are never considered.
        tableScans = indexedInputs.entrySet().stream()
            .filter(e -> e.getValue() instanceof JdbcTableScan)
            .map(Functional.mapEntryBiFunction((inputId, relNode) -> Pair.create(inputId, (JdbcTableScan) relNode)))
            .collect(Collectors.toList());

        // One representative scan per schema and table name, used to find the parent side of a
        // foreign key.
        tablesByQname = tableScans.stream()
            .map(Pair::second)
            .sorted(Comparator.comparing(JdbcTableScan::getJdbcTable))
            .distinct()
            .collect(Collectors.toMap(ts -> ts.getJdbcTable().schemaTablePair(), Function.identity()));

        fieldConstraints = theCq.getFieldConstraints();
        varBindings = theCq.getRawVarBindings();
        projExprs = theCq.getProjExprs();
    }


    /**
     * Returns true if the parent input has no (equality) constraints with inputs
     * other than the child input, OR the single such constraint is implied
     * by the join key or by another field of the same class outside the parent.
     */
    boolean otherConstraintsAllowElimination(int childInputId, int parentInputId, Set<Pair<FieldRef, FieldRef>> joinKey, Set<Pair<FieldRef, FieldRef>> depKey) {
        // Constraints between the parent and any input other than the child.
        List<Pair<FieldRef, FieldRef>> otherConstraints = cq.getFieldConstraints()
            .pairsForInputFilterTarget(parentInputId, FieldRef.isInput(childInputId).negate())
            .collect(Collectors.toList());

        if (otherConstraints.size() == 0) {
            // we're good
            return true;
        }
        else if (otherConstraints.size() == 1) {
            Pair<FieldRef, FieldRef> fields = otherConstraints.get(0);
            // A negative input id does not refer to an input in the list, for example a projection
            // expression.
            int otherChildId = fields.second.getInput();

            // the other side is not a regular input, give up
            if (otherChildId < 0)
                return false;

            RelNode otherChild = cq.getInputs().get(otherChildId);

            // The join key with references to the child rewritten to the other input.
            Set<Pair<FieldRef, FieldRef>> otherJoinKey = joinKey.stream()
                .map(Pair.liftOverSecond(FieldRef.liftOverInput(i -> i.equals(childInputId) ? otherChildId : i)))
                .collect(Collectors.toSet());

            // check if the other constraint could be derived from the child's join key,
            // if the multi-join is over the same variable
            if (otherChild.getDigest().equals(indexedInputs.get(childInputId).getDigest()) &&
                depKey.containsAll(otherJoinKey)) {
                return true;
            }

            // check if the constrained field's class holds other fields outside the parent
            if (Sets.difference(fieldConstraints.fieldsInClass(fields.first), Sets.newHashSet(fields.first, fields.second))
                .stream()
                .anyMatch(FieldRef.isInput(parentInputId).negate())) {

                return true;
            }
            return false;
        }
        else
            return false;
    }

    /**
     * Returns true if the parent table only contributes to joins,
     * so its removal does not remove any information.
     */
    boolean bindingsAllowElimination(int parentInputId) {
        // Classes made up only of parent fields. A variable bound to such a class would lose its
        // value if the parent were dropped.
        List<ImmutableSet<FieldRef>> parentBindings =
                cq.getRawVarBindings()
                        .values()
                        .stream()
                        .map(TermMap::getFieldRefs)
                        .flatMap(Collection::stream)
                        .map(cq.getFieldConstraints()::fieldsInClass)
                        .filter(fc -> fc.stream().allMatch(FieldRef.isInput(parentInputId)))
                        .collect(Collectors.toList());


        if (parentBindings.size() > 0)
            return false;

        // A projection expression that reads a parent field directly also blocks removal.
        if (cq.getProjExprs()
                .stream()
                .map(Pair::first)
                .map(RelUtil::fieldsInExpr)
                .flatMap(Collection::stream)
                .anyMatch(FieldRef.isInput(parentInputId)))
            return false;

        return true;
    }

    /**
     * Optimize the ConjunctiveQuery by removing parent tables that are joined
     * with a child table, when:
     * - there are foreign key constraints between the tables involved
     * - the join keys are the same in the original query and the
     *   dependency rule in the schema
     *
     * In this case, we should only make sure to replace all references
     * to the removed table by their equivalent in the other table
     *
     * @return an optimized CQ
     */
    public ConjunctiveQuery optimize() {
        // removalCandidates.get(jts) : contains the input ids of all scans of the table jts
        Multimap<JdbcTableScan, Integer> removalCandidates =
            MultimapBuilder.hashKeys(indexedInputs.size()).treeSetValues().build();
        tableScans.forEach(Pair.pairBiConsumer((inputId, ts) -> removalCandidates.put(ts, inputId)));

        /*
         * The optimizer can identify cases where:
         * - there is a join pattern
         *   - TABLE parentQname(parent) <-> SELECT * FROM childQName(child)
         * - the join keys are the same as the dependency in the table's metadata
         * - there are no filters added on the eliminated table
         * - the eliminated table has no remaining references in the conjunctive query
         */
        tableScans.forEach(Pair.pairBiConsumer((childInputId, childInput) -> {
            Collection<ForeignKey> fks = childInput.getJdbcTable().getStatistic().getForeignKeys();
            fks.forEach(fk -> {
                JdbcTableScan parentInput = tablesByQname.get(fk.parentTable);
                if (parentInput == null)
                    return;

                removalCandidates.get(parentInput).forEach(parentInputId -> {
                    // A table whose foreign key refers to itself is still never merged with the
                    // same input.
                    if(childInputId.intValue() == parentInputId.intValue())
                        return;

                    // express the foreign key as (parent, child) field ref pairs, like the join key
                    Set<Pair<FieldRef, FieldRef>> depKey = new HashSet<>();
                    // Each ref pairs a child column (first) with a parent column (second). depKey
                    // is stored as (parent, child) to match the join key.
                    fk.refs.forEach(ref -> {
                        depKey.add(Pair.create(FieldRef.of(parentInputId, parentInput, ref.second), FieldRef.of(childInputId, childInput, ref.first)));
                    });
                    Set<Pair<FieldRef, FieldRef>> joinKey = cq.getFieldConstraints().joinKey(parentInputId, childInputId)
                        .collect(Collectors.toSet());
                    // The join must use exactly the foreign key columns. For example, with child(a,b)
                    // referencing parent(x,y), a join on a=x and b=y is accepted, but a join on a=x
                    // alone, which may match several parents or none, or together with an unrelated
                    // column is not.
                    if (joinKey.size() == 0 || !depKey.equals(joinKey))
                        return;

                    if (!(otherConstraintsAllowElimination(childInputId, parentInputId, joinKey, depKey)))
                        return;

                    // check for constants
                    if (!cq.getFieldConstraints().constantsForInput(parentInputId)
                        .map(Pair::first)
                        .allMatch(joinKey.stream().map(Pair::first).collect(Collectors.toSet())::contains))
                    {
                        return;
                    }

                    if (!bindingsAllowElimination(parentInputId))
                        return;


                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                            "Eliminating "
                            + RelOptUtil.toString(parentInput)
                            + " which was joined with "
                            + RelOptUtil.toString(childInput)
                            + " on "
                            + joinKey
                        );
                    }

                    indexedInputs.remove(parentInputId);

                    // Maps each parent join field to its child field and leaves every other field
                    // unchanged.
                    UnaryOperator<FieldRef> parentToChildReplacements =
                        Functional.wrapPartialWithIdentity(
                            joinKey.stream().collect(Pair.toMap())::get);

                    fieldConstraints = fieldConstraints.map(parentToChildReplacements).get();

                    // replace parent field refs by child field refs in var bindings
                    varBindings = Maps.transformValues(
                        varBindings,
                        TermMap.liftOverFieldRefs(parentToChildReplacements)::apply);

                    // replace parent field refs by child field refs in projExprs
                    Function<Pair<RexNode, String>, Pair<RexNode, String>> replaceFieldRefsInExprs =
                        Pair.liftOverFirst(FieldRef.rexMapFieldRef(parentToChildReplacements));
                    // Lists.transform returns a lazy view. transformFieldRefs materializes it.
                    projExprs = Lists.transform(projExprs, replaceFieldRefsInExprs::apply);

                });
            });
        }));

        // Nothing was removed, so the original query is returned.
        if (indexedInputs.size() == cq.getInputs().size())
            return cq;
        else {
            // Field refs already point at the child, so only renumbering is needed and the input
            // map is the identity.
            return EliminateSelfJoins.transformFieldRefs(mRelBldCtx, varBindings, indexedInputs, fieldConstraints, projExprs, cq.getAssuredBindings(), UnaryOperator.identity());
        }
    }
}
