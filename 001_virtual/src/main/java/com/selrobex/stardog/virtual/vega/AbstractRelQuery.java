/*
 * Base for relational queries that carry a builder context and build join, printing and node
 * replacement on top of the subclass's getRelNode and getVarBindings. Every rebuilt query is a
 * SimpleRelQuery that keeps this query's variable bindings.
 */
package com.selrobex.stardog.virtual.vega;

import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;

public abstract class AbstractRelQuery implements RelQuery {

    protected final RelBuilderContext mRelBldCtx;

    public AbstractRelQuery(RelBuilderContext theRelBldCtx) {
        mRelBldCtx = theRelBldCtx;
    }

    @Override
    public Optional<RelQuery> join(RelQuery other) {
        if (other instanceof SimpleRelQuery) {
            // A SimpleRelQuery partner is joined through the conjunctive-query form of this query.
            return ConjunctiveQueries.toCq(mRelBldCtx, this).join(other);
        }
        else {
            // Any other kind of query is asked to do the join itself, with this query as its
            // argument.
            return other.join(this);
        }
    }

    @Override
    public String toString() {
        String varBindings = "\n" + getVarBindings().entrySet().stream()
            .map(e -> String.format("%s -> %s", e.getKey(), e.getValue())).collect(Collectors.joining("\n"));
        return String.format("RelNode=%n%sVars=%s",
                             RelOptUtil.toString(getRelNode()),
                             getVarBindings().size() == 0 ? "" : varBindings);
    }

    @Override
    public RelQuery replaceRelNode(RelNode r) {
        return new SimpleRelQuery(mRelBldCtx, r, getVarBindings());
    }

    @Override
    public RelQuery clearBindings() {
        throw new UnsupportedOperationException();
    }

    /**
     * Applies f to this query's node and pairs the result with the given context, which may differ
     * from the one held here.
     */
    protected RelQuery toThreadLocalQuery(RelBuilderContext theRelBldCtx, UnaryOperator<RelNode> f) {
        return new SimpleRelQuery(theRelBldCtx, f.apply(getRelNode()), getVarBindings());
    }
}
