/*
 * Extends VirtualGraph with JDBC connection access, building a ServiceQuery from a plan node, a
 * materialization context for a mapping dictionary and the set of triples maps. Being
 * AutoCloseable lets the registry close graphs in try-with-resources.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.virtual.api.VirtualGraph;
import com.selrobex.stardog.virtual.vega.TriplesMap;

import java.sql.Connection;
import java.util.Set;

public interface ExtendedVirtualGraph extends VirtualGraph, AutoCloseable {

    Connection connect();

    ServiceQuery createServiceQuery(PlanNode thePlanNode);

    VirtualGraphIterator.MaterializationContext getMatCtx(MappingDictionary theDict);

    Set<TriplesMap> getTriplesMaps();
}
