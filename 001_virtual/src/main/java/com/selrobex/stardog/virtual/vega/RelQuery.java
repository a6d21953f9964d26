package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;

import org.apache.calcite.rel.RelNode;
import org.openrdf.model.Value;

/**
 * A relational expression with the term maps that give each variable its value from the
 * expression's rows. An empty Optional means the result has no rows.
 */
public interface RelQuery {

    RelNode getRelNode();

    /**
     * Term maps over the fields of getRelNode().
     */
    ImmutableMap<Variable, TermMap> getVarBindings();

    /**
     * The bindings as the query holds them before its relational form is built.
     */
    default ImmutableMap<Variable, TermMap> getRawVarBindings() {
        return getVarBindings();
    }

    boolean isEmpty();

    Optional<RelQuery> join(RelQuery other);

    /**
     * allowNull false keeps only rows where the variable has a value.
     */
    Optional<RelQuery> bind(Variable var, TermMap tm, boolean allowNull);

    default Optional<RelQuery> bind(Variable var, TermMap tm) {
        return bind(var, tm, false);
    }

    RelQuery unbind(Variable var);

    Optional<RelQuery> constrain(TermMap tm, Value val);

    RelQuery replaceRelNode(RelNode r);

    RelQuery clearBindings();
}
