/*
 * Immutable conjunctive query made of RelNode inputs, variable-to-TermMap bindings whose FieldRefs
 * address (input, field) pairs or, with input -1, projection expressions, field constraints,
 * projection expressions and the set of variables that must be non-null. join, bind, unbind,
 * constrain and clearBindings each build a new instance, and a failed unification is reported as
 * Optional.empty(). On first use getQuery translates the query into a RelQuery with CqToRelNode
 * and caches it. getRelNode, getVarBindings and toString all go through that cache. compareTo
 * gives a total order driven by structure.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.openrdf.model.Value;

public class ConjunctiveQuery extends AbstractRelQuery
        implements Comparable<ConjunctiveQuery> {

    /**
     * Raw bindings as stored. The public getVarBindings instead returns the bindings of the
     * translated query.
     */
    private final ImmutableMap<Variable, TermMap> varBindings;
    private final ImmutableList<RelNode> inputs;
    private final FieldConstraints fieldConstraints;
    private final ImmutableList<Pair<RexNode, String>> projExprs;
    /**
     * Variables bound without allowNull; the union of both sides is carried through joins.
     */
    private final ImmutableSet<Variable> assuredBindings;
    /**
     * Lazily built translation; null until getQuery first runs, after which it is reused for the
     * lifetime of this instance.
     */
    private RelQuery mQuery;

    //region Constructors

    public ConjunctiveQuery(RelBuilderContext theRelBldCtx) {
        this(theRelBldCtx, ImmutableMap.of(), ImmutableList.of(), new FieldConstraints(), ImmutableList.of(), ImmutableSet.of());
    }

    /**
     * Creates a conjunctive query from the raw inputs.
     */
    public ConjunctiveQuery(RelBuilderContext theRelBldCtx,
                            Map<Variable, TermMap> theVarBindings,
                            List<RelNode> theInputs,
                            FieldConstraints theFieldConstraints,
                            List<Pair<RexNode, String>> theProjExprs,
                            Set<Variable> theAssuredBindings) {
        super(theRelBldCtx);
        varBindings = ImmutableMap.copyOf(theVarBindings);
        inputs = ImmutableList.copyOf(theInputs);
        fieldConstraints = theFieldConstraints;
        projExprs = ImmutableList.copyOf(theProjExprs);
        assuredBindings = ImmutableSet.copyOf(theAssuredBindings);
    }

    //endregion

    //region Accessors

    private RelQuery getQuery() {
        // Translation happens once per instance. Because every operation builds a new instance, a
        // derived query never inherits a stale cache.
        if (mQuery == null) {
            mQuery = new CqToRelNode(mRelBldCtx, this).build();
        }

        return mQuery;
    }

    @Override
    public RelNode getRelNode() {
        return getQuery().getRelNode();
    }

    @Override
    public ImmutableMap<Variable, TermMap> getVarBindings() {
        return getQuery().getVarBindings();
    }

    /**
     * Only reports emptiness after translation: a query whose getQuery has never run answers false
     * even if it would translate to an empty relation.
     */
    @Override
    public boolean isEmpty() {
        return mQuery != null && mQuery.isEmpty();
    }

    protected boolean isSingleton() {
        return false;
    }

    protected ImmutableList<RelNode> getInputs() {
        return inputs;
    }

    /**
     * The index keys are distinct, so the merge function is never invoked. The TreeMap keeps
     * iteration in input order.
     */
    protected Map<Integer, RelNode> getIndexedInputs() {
        return IntStream.range(0, inputs.size())
                        .boxed()
                        .collect(Collectors.toMap(Function.identity(),
                                                                             inputs::get,
                                                                             (u, v) -> { throw new UnsupportedOperationException(); },
                                                                             TreeMap::new));
    }

    protected FieldConstraints getFieldConstraints() {
        return fieldConstraints;
    }

    protected ImmutableList<Pair<RexNode, String>> getProjExprs() {
        return projExprs;
    }

    protected ImmutableSet<Variable> getAssuredBindings() {
        return assuredBindings;
    }

    @Override
    public ImmutableMap<Variable, TermMap> getRawVarBindings() {
        return varBindings;
    }

    //endregion

    //region Operations

    /**
     * Joins to another conjunctive query.
     */
    private Optional<RelQuery> joinToCq(ConjunctiveQuery other) {
        // The order matters: an empty argument fails first, then a singleton on either side
        // short-circuits, and then the side with fewer inputs is pivoted to the right. Equal sizes
        // do not pivot, so the recursion ends after at most one swap.
        if (other.isEmpty()) {
            return Optional.empty();
        } else if (isSingleton()) {
            return Optional.of(other);
        } else if (other.isSingleton()) {
            return Optional.of(this);
        } else if (inputs.size() < other.inputs.size()) {
            // pivot other to LHS
            return other.joinToCq(this);
        }

        // The left side keeps its input positions and bindings. The other side's inputs are
        // appended after them.
        Map<Variable, TermMap> newVarBindings = new HashMap<>(varBindings);
        List<RelNode> newInputs = new ArrayList<>(inputs);
        newInputs.addAll(other.inputs);

        // The other side's inputs now start at index inputs.size(), so every input reference on
        // that side moves up by that amount.
        UnaryOperator<FieldRef> incInputs = ConjunctiveQueries.incFieldRefInputBy(inputs.size());
        // Projection references (input -1) stay on input -1 but are offset by this side's
        // projection count, because the other side's projections are appended after ours. Example:
        // with 3 inputs and 2 projections here, FieldRef(0,5) becomes (3,5) and FieldRef(-1,1)
        // becomes (-1,3).
        UnaryOperator<FieldRef> adjustRefsToOtherSideInputs
                = incInputs.andThen(fr -> fr.getInput() == -1
                                          ? new FieldRef(-1, fr.getField() + projExprs.size(), fr.getType())
                                          : fr
        )::apply;

        // merge returns false on contradictory constraints, and the whole join fails rather than
        // producing an unsatisfiable query.
        FieldConstraints.Builder newConstraints = fieldConstraints.toBuilder();
        if (!newConstraints.merge(other.fieldConstraints.simpleMap(adjustRefsToOtherSideInputs))) {
            return Optional.empty();
        }

        // Shared variables must unify, and unifying them may add join constraints to
        // newConstraints. New variables are simply added with their shifted term maps.
        if (!bind(mRelBldCtx,
                  newVarBindings,
                  Maps.transformValues(other.varBindings, TermMap.liftOverFieldRefs(adjustRefsToOtherSideInputs)::apply),
                  newConstraints)) {
            return Optional.empty();
        }

        // Projection expressions of the other side get the same shift so that their RexNode field
        // references still point at the right inputs and projections.
        Function<Pair<RexNode, String>, Pair<RexNode, String>> incrementInputs
                = Pair.liftOverFirst(FieldRef.rexMapFieldRef(adjustRefsToOtherSideInputs));

        List<Pair<RexNode, String>> newProjExprs = new ArrayList<>(projExprs);
        newProjExprs.addAll(Lists.transform(other.projExprs, incrementInputs::apply));

        return Optional.of(new ConjunctiveQuery(mRelBldCtx, newVarBindings, newInputs, newConstraints.build(), newProjExprs, Sets.union(assuredBindings,other.assuredBindings)));
    }

    @Override
    public Optional<RelQuery> join(RelQuery other) {
        // A SimpleRelQuery is adapted into a one-input conjunctive query. Any other kind is handed
        // back to the other query's join (double dispatch).
        if (other instanceof ConjunctiveQuery) {
            return joinToCq((ConjunctiveQuery) other);
        }

        if (other instanceof SimpleRelQuery) {
            return joinToCq(ConjunctiveQueries.toCq(mRelBldCtx, other));
        }

        return other.join(this);
    }

    /**
     * Mutates mergeInto and constraints even when it returns false, so callers pass fresh copies
     * and discard them on failure.
     */
    private static boolean bind(RelBuilderContext relBldCtx,
                                Map<Variable, TermMap> mergeInto,
                                Map<Variable, TermMap> mergeFrom,
                                FieldConstraints.Builder constraints) {
        // The split is computed before any insertion, so variables added in the next step are
        // never treated as shared.
        Map<Boolean, List<Map.Entry<Variable, TermMap>>> otherBindingsByShared
                = mergeFrom.entrySet().stream().collect(Collectors.partitioningBy(e -> mergeInto.containsKey(e.getKey())));

        // bind the new variables
        otherBindingsByShared.get(false).forEach(Functional.mapEntryBiConsumer(mergeInto::put));

        // if any shared variables do not unify then fail
        return otherBindingsByShared.get(true)
                                    .stream()
                                    .map(Functional.mapEntryBiFunction((var, tm) -> mergeInto.get(var).compareTo(relBldCtx, tm, constraints)))
                                    .noneMatch(Predicate.isEqual(false));
    }

    /**
     * Term maps compare against the existing binding through the same static bind, so rebinding a
     * variable can fail or add constraints. When allowNull is false the variable also becomes an
     * assured binding.
     */
    @Override
    public Optional<RelQuery> bind(Variable var, TermMap tm, boolean allowNull) {
        Map<Variable, TermMap> varBindings = new HashMap<>(this.varBindings);
        FieldConstraints.Builder constraints = fieldConstraints.toBuilder();
        Set<Variable> newAssuredBindings = allowNull ? assuredBindings : Sets.union(assuredBindings, Collections.singleton(var));
        return bind(mRelBldCtx, varBindings, Collections.singletonMap(var, tm), constraints)
               ? Optional.of(new ConjunctiveQuery(mRelBldCtx, varBindings, inputs, constraints.build(), projExprs, newAssuredBindings))
               : Optional.empty();
    }

    /**
     * Removes the variable from both the bindings and the assured set. The filtered views are
     * copied into immutable collections by the constructor.
     */
    @Override
    public ConjunctiveQuery unbind(Variable var) {
        Predicate<Variable> filterOutVar = Functional.negate(var::equals);
        return new ConjunctiveQuery(mRelBldCtx, Maps.filterKeys(varBindings, filterOutVar::test), inputs, fieldConstraints, projExprs, Sets.filter(assuredBindings, filterOutVar::test));
    }

    /**
     * Keeps inputs, constraints and projections, so field references in existing constraints
     * remain valid.
     */
    @Override
    public ConjunctiveQuery clearBindings() {
        return new ConjunctiveQuery(mRelBldCtx, ImmutableMap.of(), inputs, fieldConstraints, projExprs, ImmutableSet.of());
    }

    /**
     * Compares a term map against a constant value, which may record new field constraints. An
     * incompatible value yields Optional.empty().
     */
    @Override
    public Optional<RelQuery> constrain(TermMap tm, Value val) {
        FieldConstraints.Builder constraints = fieldConstraints.toBuilder();
        return tm.compareTo(mRelBldCtx, val, constraints)
               ? Optional.of(new ConjunctiveQuery(mRelBldCtx, varBindings, inputs, constraints.build(), projExprs, assuredBindings))
               : Optional.empty();
    }

    /**
     * Rebuilds the query on another context with each input transformed by f. The cached
     * translation is not carried over and is rebuilt on demand.
     */
    @Override
    protected ConjunctiveQuery toThreadLocalQuery(RelBuilderContext theRelBldCtx, UnaryOperator<RelNode> f) {
        return new ConjunctiveQuery(theRelBldCtx, varBindings, Lists.transform(inputs, f::apply), fieldConstraints, projExprs, assuredBindings);
    }

    @Override
    public String toString() {
        return getQuery().toString();
    }
    //endregion

    @Override
    public int compareTo(ConjunctiveQuery o) {
        // same thing
        if (o == this) {
            return 0;
        }

        // first by number of inputs
        int c = Integer.compare(inputs.size(), o.inputs.size());
        // Queries with fewer inputs sort first.
        if (c != 0) {
            return c;
        }

        // if both queries have no inputs then stop, ordering by hash code
        if (inputs.size() == 0) {
            // Past the size check both sides have the same input count, so zero here means both
            // queries have no inputs.
            return Integer.compare(Objects.hashCode(this), Objects.hashCode(o));
        }
        if (o.inputs.size() == 0) {
            return 1;
        }

        // then by number of variable bindings
        c = Integer.compare(varBindings.size(), o.varBindings.size());
        if (c != 0) {
            return c;
        }

        // then by each input
        for (int i = 0; i < inputs.size(); i++) {
            // Inputs are compared pairwise by their digest strings, position by position.
            c = Comparator.comparing(RelOptNode::getDigest).compare(inputs.get(i), o.inputs.get(i));
            if (c != 0) {
                return c;
            }
        }

        // then by the variable bindings, variable by variable; a query that lacks a binding comes first
        c = Sets.union(varBindings.keySet(), o.varBindings.keySet())
                       .stream()
                       .sorted()
                       .map(var -> {
                           TermMap thisBinding = varBindings.get(var);
                           TermMap otherBinding = o.varBindings.get(var);
                           if (!Objects.equals(thisBinding, otherBinding)) {
                               // A missing binding renders as the empty string, which sorts before
                               // any non-empty text. For example, a variable bound only in this
                               // query yields a positive result, placing the other query first.
                               return Objects.toString(thisBinding, "").compareTo(Objects.toString(otherBinding, ""));
                           } else {
                               return 0;
                           }
                       })
                       .filter(comp -> comp != 0)
                       .findFirst()
                       .orElse(0);

        if (c != 0) {
            return c;
        }

        // finally by hash code
        return Integer.compare(Objects.hashCode(this), Objects.hashCode(o));
    }
}
