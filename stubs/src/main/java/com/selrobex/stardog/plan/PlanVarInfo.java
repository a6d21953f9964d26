// Stands in for the host RDF database server: the query's variable names by variable id.
package com.selrobex.stardog.plan;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class PlanVarInfo {

    private final Map<Integer, String> mNames;

    public PlanVarInfo(Map<Integer, String> theNames) {
        mNames = ImmutableMap.copyOf(theNames);
    }

    /**
     * Null for a variable the query does not name.
     */
    public String getName(int theVar) {
        return mNames.get(theVar);
    }
}
