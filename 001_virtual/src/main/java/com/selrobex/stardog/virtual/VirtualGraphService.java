package com.selrobex.stardog.virtual;

import com.selrobex.stardog.index.statistics.Accuracy;
import com.selrobex.stardog.index.statistics.Cardinality;
import com.selrobex.stardog.plan.Costs;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.Projection;
import com.selrobex.stardog.plan.ProjectionElement;
import com.selrobex.stardog.plan.ProjectionPlanNode;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ReducedPlanNode;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.eval.service.Service;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.virtual.api.VirtualGraph;
import com.selrobex.stardog.virtual.vega.AbstractVirtualGraphServiceQuery;
import com.selrobex.stardog.virtual.vega.RelQuery;
import com.selrobex.stardog.virtual.vega.TriplesMap;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VirtualGraphService implements Service {


    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphService.class);

    private final VirtualGraphRegistry mRegistry;

    @Inject
    public VirtualGraphService(VirtualGraphRegistry theRegistry) {
        mRegistry = theRegistry;
    }

    /**
     * @inheritDoc
     */
    public boolean canEvaluate(final IRI theInternalURI) {
        if (theInternalURI.stringValue().startsWith("virtual://")) {
            VirtualGraph aVg = mRegistry.getGraph(theInternalURI);

            if (aVg != null) {
                // A registered graph that reports itself unavailable is also refused.
                return aVg.isAvailable();
            }
        }

        return false;
    }

    /**
     * @inheritDoc
     */
    public ServiceQuery createQuery(final IRI theURI, PlanNode theServiceBody) {
        final ExtendedVirtualGraph aVg = mRegistry.getGraph(theURI);
        final int[] aSelectAllVars = selectAllVars(theServiceBody);

        // The option is compared case-insensitively and defaults to "true" when it is absent.
        if (aSelectAllVars != null && aVg.getOptions().getProperty("import.optimize", "true").equalsIgnoreCase("true")) {
            return new AbstractVirtualGraphServiceQuery(aVg, theURI, theServiceBody) {

                @Override
                public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
                    try {
                        return new VirtualGraphSolutionIterator(theContext, aSelectAllVars, aVg);
                    }
                    catch (Exception theE) {
                        throw new OperatorException(theE);
                    }
                }

                @Override
                public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
                    // Sums the estimated row count of each triples map's relational query. Each
                    // row can yield one triple per predicate-object pair, so this counts rows, not
                    // triples.
                    double card = aVg.getTriplesMaps().stream().map(TriplesMap::getQuery).map(RelQuery::getRelNode).mapToDouble(RelMetadataQuery.instance()::getRowCount).sum();

                    return Cardinality.of(card, Accuracy.POSSIBLY_OFF);
                }

                @Override
                public String explain(PlanVarInfo theVarInfo) {
                    return String.format("VirtualGraphImport<virtual://%s>", aVg.getName());
                }
            };
        }
        else {
            return aVg.createServiceQuery(theServiceBody);
        }
    }

    /**
     * Return the mapped variables, in subject, predicate, object order, for a select-all vg:import query
     * such as ?s ?p ?o, or null if the body is not such a query.
     */
    private int[] selectAllVars(PlanNode theNode) {
        // A REDUCED wrapper is looked through; the pattern beneath it decides.
        if (theNode instanceof ReducedPlanNode) {
            theNode = ((ReducedPlanNode) theNode).getArg();
        }
        Projection aProjection = null;
        if (theNode instanceof ProjectionPlanNode) {
            ProjectionPlanNode aProjectionNode = (ProjectionPlanNode) theNode;
            aProjection = aProjectionNode.getProjection();
            // A multiplexed projection rules out the optimization.
            if (aProjection.isMultiplexed()) {
                return null;
            }
            theNode = aProjectionNode.getArg();
        }
        if (theNode instanceof ScopeNode) {
            ScopeNode scope = (ScopeNode) theNode;
            // Unwraps a scope only when it holds exactly one scan.
            if (scope.getSize() == 1 && Iterables.size(scope.getScans()) == 1) {
                theNode = Iterables.get(scope.getScans(), 0);
            }
        }
        if (theNode instanceof ScanNode) {
            ScanNode aScan = (ScanNode) theNode;

            QueryTerm aSubj = aScan.getSubject();
            QueryTerm aPred = aScan.getPredicate();
            QueryTerm aObj  = aScan.getObject();

            // Make sure we have 3 distinct variables

            if (!aSubj.isVariable() || !aPred.isVariable() || !aObj.isVariable() ||
                aSubj == aPred || aSubj == aObj || aPred == aObj) {
                return null;
            }

            // Return the order in which the variables will be bound as ints

            int [] aVars = new int[] {aSubj.getName(), aPred.getName(), aObj.getName()};

            if (aProjection != null) {
                // Guava's getOnlyElement throws IllegalArgumentException if the projection holds
                // more than one group.
                Iterable<ProjectionElement> aProjectionElements = Iterables.getOnlyElement(aProjection);

                for (ProjectionElement aProjectionElement : aProjectionElements) {
                    Expression aSource = aProjectionElement.getProjectionSource();

                    // Maps each projected element to the position of its source. For example,
                    // projecting ?o AS ?x puts ?x's number at index 2. Positions that are not
                    // projected keep the scan variable.
                    int aIndex = aSource.equals(aSubj) ? 0 : aSource.equals(aPred) ? 1 : aSource.equals(aObj) ? 2 : -1;

                    if (aIndex == -1) {
                        // A projection built from anything other than the three scan variables
                        // cannot be served by the direct import.
                        return null;
                    }

                    aVars[aIndex] = aProjectionElement.getProjectionTarget();
                }
            }

            return aVars;
        }

        return null;
    }
}
