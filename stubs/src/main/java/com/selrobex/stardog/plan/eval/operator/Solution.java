// Stands in for the host RDF database server: one solution, the dictionary id bound to each of its variables (0: unbound).
package com.selrobex.stardog.plan.eval.operator;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Solution {

    private final Map<Integer, Long> mIds = new LinkedHashMap<>();

    public Solution(Collection<Integer> theVars) {
        theVars.forEach(aVar -> mIds.put(aVar, 0L));
    }

    public void set(int theVar, long theId) {
        Preconditions.checkArgument(mIds.containsKey(theVar), "No variable %s in this solution", theVar);
        mIds.put(theVar, theId);
    }

    public long get(int theVar) {
        Preconditions.checkArgument(mIds.containsKey(theVar), "No variable %s in this solution", theVar);
        return mIds.get(theVar);
    }
}
