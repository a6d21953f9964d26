/*
 * Term maps that test one RDF value; a variable query term unifies with any map.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.QueryTerm;

import org.openrdf.model.Value;

public interface PrimitiveTermMap extends TermMap {
  default boolean unifies(QueryTerm t) {
    return t.isVariable() || unifies(t.getValue());
  }

  boolean unifies(Value value);
}
