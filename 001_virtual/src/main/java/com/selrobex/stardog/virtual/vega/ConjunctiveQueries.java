/*
 * Factory helpers for special conjunctive queries. The singleton query is neutral under join, and
 * the empty query absorbs every join, bind and constrain. toCq adapts any RelQuery into a
 * ConjunctiveQuery so that ConjunctiveQuery.join can treat both sides alike. incFieldRefInputBy
 * builds the FieldRef shift that a join uses to renumber the right-hand side's input indices.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.openrdf.model.Value;

public class ConjunctiveQueries {

    /**
     * Neutral element for join: joining it to any query returns that query unchanged.
     * ConjunctiveQuery.joinToCq checks isSingleton so the same holds when the singleton is the
     * argument.
     */
    public static ConjunctiveQuery singleton(RelBuilderContext theRelBldCtx) {
        return new ConjunctiveQuery(theRelBldCtx) {
            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            protected boolean isSingleton() {
                return true;
            }

            @Override
            public Optional<RelQuery> join(RelQuery other) {
                return Optional.of(other);
            }

            @Override
            public String toString() {
                return "Singleton";
            }
        };
    }

    public static Supplier<ConjunctiveQuery> emptySupplier(RelBuilderContext theRelBldCtx) {
        return () -> empty(theRelBldCtx);
    }

    /**
     * Absorbing element: join, bind and constrain all fail with Optional.empty(), so any pipeline
     * that reaches this query stays empty.
     */
    public static ConjunctiveQuery empty(RelBuilderContext theRelBldCtx) {
        return new ConjunctiveQuery(theRelBldCtx) {
            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public boolean isSingleton() {
                return false;
            }

            @Override
            public Optional<RelQuery> join(RelQuery other) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> bind(Variable var, TermMap tm, boolean allowNull) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> constrain(TermMap tm, Value val) {
                return Optional.empty();
            }

            // Overridden so the empty query takes its RelNode straight from the context and never
            // goes through the lazy CqToRelNode translation.
            @Override
            public RelNode getRelNode() {
                return theRelBldCtx.empty().getRelNode();
            }

            @Override
            public String toString() {
                return "Empty";
            }
        };
    }

    /**
     * An existing ConjunctiveQuery is returned as the same instance, not copied.
     */
    public static ConjunctiveQuery toCq(RelBuilderContext theRelBuilderContext, RelQuery theRelQuery) {
        if (theRelQuery instanceof ConjunctiveQuery) {
            return (ConjunctiveQuery) theRelQuery;
        }

        if (theRelQuery.isEmpty()) {
            return empty(theRelBuilderContext);
        }

        // A non-empty query becomes a one-input query over its own RelNode, keeping its bindings
        // and starting with no constraints, projections or assured bindings.
        return new ConjunctiveQuery(theRelBuilderContext,
                                    theRelQuery.getVarBindings(),
                                    Collections.singletonList(theRelQuery.getRelNode()),
                                    new FieldConstraints(),
                                    ImmutableList.of(),
                                    ImmutableSet.of());
    }

    /**
     * Input -1 marks projection-expression references and is never shifted. For example, inc=3
     * maps input 0 to 3 and input 2 to 5, and leaves -1 as -1.
     */
    public static UnaryOperator<FieldRef> incFieldRefInputBy(int inc) {
        return FieldRef.liftOverInput(input -> input == -1
                                              ? input
                                              : input + inc);
    }
}
