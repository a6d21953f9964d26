// Stands in for the host RDF database server: factory of plan nodes.
package com.selrobex.stardog.plan;

import java.util.Properties;

public final class PlanNodes {

    private PlanNodes() {
    }

    public static PlanNode hint(PlanNode theArg, Properties theHints) {
        return new HintNode(theArg, theHints);
    }
}
