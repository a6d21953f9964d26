/*
 * Wraps one relational expression, together with the term maps its variables are bound to, as an
 * immutable query that is never empty. Binding and constraining are delegated to the
 * conjunctive-query form built by ConjunctiveQueries.toCq, while unbinding stays here and only
 * narrows the bindings.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import org.apache.calcite.rel.RelNode;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleRelQuery extends AbstractRelQuery {
  private static final Logger LOGGER = LoggerFactory.getLogger(RelQuery.class);
  private final RelNode mRelNode;
  private final ImmutableMap<Variable, TermMap> mVarBindings;

  SimpleRelQuery(RelBuilderContext theRelBldCtx, RelNode theRelNode, Map<Variable, TermMap> theVarBindings) {
    super(theRelBldCtx);
    mRelNode = theRelNode;
    // A sorted copy needs mutually comparable Variable keys and keeps equal bindings in the same
    // iteration order.
    mVarBindings = ImmutableSortedMap.copyOf(theVarBindings);
  }

  @Override
  public RelNode getRelNode() {
    return mRelNode;
  }

  @Override
  public ImmutableMap<Variable, TermMap> getVarBindings() {
    return mVarBindings;
  }

  /**
   * Returns a query over the same relational node without the binding for the given variable.
   */
  @Override
  public RelQuery unbind(Variable var) {
    // Maps.filterKeys gives a live view, which the constructor copies at once; the relational node
    // is shared unchanged.
    return new SimpleRelQuery(mRelBldCtx, mRelNode,
                              Maps.filterKeys(mVarBindings, Functional.negate(var::equals)::test));
  }

  @Override
  public Optional<RelQuery> bind(Variable var, TermMap tm, boolean allowNull) {
    return ConjunctiveQueries.toCq(mRelBldCtx, this).bind(var, tm, allowNull);
  }

  @Override
  public Optional<RelQuery> constrain(TermMap tm, Value val) {
    return ConjunctiveQueries.toCq(mRelBldCtx, this).constrain(tm, val);
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

}
