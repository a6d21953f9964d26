// Stands in for the host RDF database server: the planner's cost model; only its costing context is used.
package com.selrobex.stardog.plan;

public final class Costs {

    /**
     * What the planner knows while it costs a plan.
     */
    public static final class CostingContext {

        private final PlanVarInfo mPlanVarInfo;

        public CostingContext(PlanVarInfo thePlanVarInfo) {
            mPlanVarInfo = thePlanVarInfo;
        }

        public PlanVarInfo getPlanVarInfo() {
            return mPlanVarInfo;
        }
    }

    private Costs() {
    }
}
