/*
 * Base for R2RML virtual graphs: it keeps a name, an options set, a mapping model and an
 * availability flag that starts true and is cleared by close. A null mapping model is replaced by
 * Models2.newModel() in the constructor. Subclasses read mOptions directly, and toString returns
 * the name.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.openrdf.model.Models2;

import java.util.Properties;

import org.openrdf.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractR2RMLVirtualGraph implements ExtendedVirtualGraph {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractR2RMLVirtualGraph.class);

    private final String mName;
    private final Model mMappings;
    protected final Properties mOptions;

    private boolean mAvailable = true;

    protected AbstractR2RMLVirtualGraph(String theName, Properties theOptions, Model theMappings) {
        mName = theName;
        mMappings = theMappings == null ? Models2.newModel() : theMappings;
        mOptions = theOptions;
    }

    @Override
    public String getName() {
        return mName;
    }

    public Model getMappings() {
        return mMappings;
    }

    @Override
    public Properties getOptions() {
        return mOptions;
    }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public void close() throws Exception {
        // Nothing else is released here, and no code sets the flag back to true, so a closed graph
        // stays unavailable.
        mAvailable = false;
    }
}
