// Stands in for the host RDF database server: a service that evaluates the bodies of SERVICE blocks for its IRIs.
package com.selrobex.stardog.plan.eval.service;

import com.selrobex.stardog.plan.PlanNode;

import org.openrdf.model.IRI;

public interface Service {

    boolean canEvaluate(IRI theServiceIri);

    ServiceQuery createQuery(IRI theServiceIri, PlanNode theBody);
}
