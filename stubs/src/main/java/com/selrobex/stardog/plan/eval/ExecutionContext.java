// Stands in for the host RDF database server: what a query's evaluation runs with, its dictionary and solutions.
package com.selrobex.stardog.plan.eval;

import com.selrobex.stardog.index.dictionary.MappingDictionary;

public final class ExecutionContext {

    private final MappingDictionary mMappings;

    private final SolutionFactory mSolutionFactory = new SolutionFactory();

    public ExecutionContext(MappingDictionary theMappings) {
        mMappings = theMappings;
    }

    /**
     * The dictionary between values and the ids solutions hold.
     */
    public MappingDictionary getMappings() {
        return mMappings;
    }

    public SolutionFactory getSolutionFactory() {
        return mSolutionFactory;
    }
}
