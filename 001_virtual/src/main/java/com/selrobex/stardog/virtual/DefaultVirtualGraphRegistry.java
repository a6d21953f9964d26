/*
 * Keeps an in-memory map from virtual graph IRIs to graph objects and mirrors it into
 * MappingsStore so that graphs can be rebuilt after a restart. The constructor calls syncCache,
 * which closes and empties the map and then rebuilds it from the stored records, turning sources
 * that fail to build into offline placeholders. add parses the option text as properties and the
 * mapping text as Turtle, builds the graph through _add, then stores or updates the record. remove
 * drops the map entry before deleting the record and closing the graph.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.security.PasswordFile;
import com.selrobex.stardog.virtual.vega.TriplesMap;
import com.selrobex.stardog.virtual.vega.VegaVirtualGraph;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.compress.utils.Charsets;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultVirtualGraphRegistry implements VirtualGraphRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVirtualGraphRegistry.class);

    /**
     * Option key read from a graph's own options in add. When it equals "true" (any case), a graph
     * that fails to build is registered offline instead of failing add. The default is "false".
     */
    private static final String ALLOW_UNAVAILABLE = "unavailable.allow";

    private final Map<IRI, ExtendedVirtualGraph> mGraphs;

    private final PasswordFile mPwdFile;

    private final MappingsStore mStore;

    @Inject
    public DefaultVirtualGraphRegistry(@Named("service.pwdfile") PasswordFile thePwdFile, MappingsStore theStore) throws Exception {
        mStore = theStore;
        mGraphs = Maps.newHashMap();
        mPwdFile = thePwdFile;
        syncCache();
    }


    @Override
    public Iterator<String> getGraphNames() {
        // Keys are full IRIs, so the names returned are IRI strings, not the local names that were
        // passed to add.
        return Iterators.transform(mGraphs.keySet().iterator(), theGraph -> theGraph.toString());
    }

    @Override
    public ExtendedVirtualGraph getGraph(IRI theIRI) {
        return mGraphs.get(theIRI);
    }

    @Override
    public boolean remove(final String theName) {
        // The entry leaves the map first. Store or close failures are only logged, so the method
        // still returns true. The graph is closed even if the store removal throws.
        final IRI aName = VirtualGraphs.term(theName);
        final ExtendedVirtualGraph aRemoved = mGraphs.remove(aName);
        if (aRemoved != null) {
            try (aRemoved) {
                mStore.remove(aName);
            } catch (Exception e) {
                LOGGER.error("error while removing from store", e);
            }
        }
        return aRemoved != null;
    }

    @Override
    public void add(String theName, String theOptionsStr, String theMappingsStr, boolean theOverwrite) throws StardogException {

        final IRI aURI = VirtualGraphs.term(theName);

        // Captured before the overwrite branch removes the old entry, because the persistence step
        // below must still know whether to update an existing record or store a new one.
        final boolean aNeedsUpdate = mGraphs.containsKey(aURI);

        if (mGraphs.containsKey(aURI)) {
            if (!theOverwrite) {
                throw new IllegalArgumentException("There is a virtual graph for " + theName);
            }
            else {
                try {
                    // The old graph is removed and closed before the new one is built. If building
                    // then fails, nothing is registered under this IRI and the stored record keeps
                    // the old text until it is replaced.
                    mGraphs.remove(aURI).close();
                }
                catch (Exception ex) {
                    LOGGER.warn("Failed to close virtual graph", ex);
                }
            }
        }

        try {
            // A null options string fails inside toProperties and surfaces as a StardogException.
            // A null mappings string yields a null model.
            final Properties aOptions = toProperties(theOptionsStr);
            final Model aMappings = toModel(theMappingsStr);

            // actually add the new virtual graph
            _add(theName, aOptions, aMappings, aOptions.getProperty(ALLOW_UNAVAILABLE, "false").equalsIgnoreCase("true"));
        } catch (Exception e) {
            // Rethrows StardogException and unchecked exceptions unchanged; any other checked
            // exception is wrapped on the next line.
            Throwables.propagateIfPossible(e, StardogException.class);

            throw new StardogException(e);
        }

        // store this virtual graph (so it will be restored) upon restart
        try {
            // The record keeps the raw option and mapping strings, not the parsed objects, so
            // syncCache reparses them the same way add did.
            final MappingsStore.RegistryRecord aRecord = new MappingsStore.RegistryRecord(aURI, theOptionsStr, theMappingsStr);
            if (aNeedsUpdate) {
                mStore.update(aRecord);
            } else {
                mStore.store(aRecord);
            }
        } catch (Exception e) {
            // A persistence failure is only logged. The graph stays registered for this run and
            // add still returns normally.
            LOGGER.error("Cannot persist virtual graph info, virtual graph will not be available after a restart:  " + theName, e);
        }
    }

    @Override
    public boolean contains(IRI theURI) {
        return mGraphs.containsKey(theURI);
    }

    @Override
    public int size() {
        return mGraphs.size();
    }

    @Override
    public void close() {
        // Closes each graph but leaves the entries in the map; syncCache clears the map right
        // after calling this.
        for (ExtendedVirtualGraph aVirtualGraph : mGraphs.values()) {
            try {
                aVirtualGraph.close();
            } catch (Exception e) {
                LOGGER.warn("Error closing virtual graph " + aVirtualGraph.getName(), e);
            }
        }
    }

    @Override
    public void syncCache() throws Exception {
        // invalidate cached mappings
        close();
        mGraphs.clear();

        LOGGER.info("Initializing R2RML registry");

        // If getMappings itself throws, syncCache fails with the map already emptied.
        for (MappingsStore.RegistryRecord aRecord : mStore.getMappings()) {
            try {
                // Stored records always load with unavailable graphs allowed, so a source that
                // fails to build becomes an OfflineVirtualGraph. Only a parse failure of the
                // stored text is logged and skipped.
                _add(aRecord.getGraph(), toProperties(aRecord.getProperties()), toModel(aRecord.getMappings()), true);
            } catch (Exception e) {
                LOGGER.error("cannot create R2RML source: " + aRecord.getGraph(), e);
            }
        }

        LOGGER.info("Loaded R2RML registry with {} sources", size());
    }

    private Properties toProperties(String theContents) throws IOException {
        // Options text is encoded as UTF-8 and read by EnhancedProperties. A null string throws
        // here.
        return new EnhancedProperties(new ByteArrayInputStream(theContents.getBytes(Charsets.UTF_8)));
    }

    private Model toModel(String theMappings) throws IOException {
        // Relative IRIs in the Turtle resolve against the base "tag:stardog:api:". A null string
        // returns a null model rather than an empty one.
        return theMappings != null ? Rio.parse(new StringReader(theMappings), "tag:stardog:api:", RDFFormat.TURTLE) : null;
    }

    /**
     * The map key is VirtualGraphs.term(theName), while VegaVirtualGraph is given only that IRI's
     * local name.
     */
    private void _add(String theName, Properties theOptions, Model theMappings, boolean theAllowUnavailable) throws StardogException {
        final IRI aURI = VirtualGraphs.term(theName);

        try {
            // The legacy option only triggers a warning; the graph is still built as a
            // VegaVirtualGraph.
            if ("legacy".equalsIgnoreCase(theOptions.getProperty("query.translation"))) {
                LOGGER.warn("Legacy virtual graph translation is not supported");
            }

            ExtendedVirtualGraph aVg = new VegaVirtualGraph(aURI.getLocalName(), theOptions, theMappings);

            mGraphs.put(aURI, aVg);
        } catch (Exception e) {
            LOGGER.error("Cannot initialize virtual graph " + theName, e);

            // Without the allowance, the failure propagates and nothing is put in the map for this
            // IRI.
            if (!theAllowUnavailable) {
                Throwables.propagateIfPossible(e, StardogException.class);

                throw new StardogException(e);
            }

            // The offline placeholder keeps the name as passed, not the IRI's local name used for
            // the Vega graph.
            mGraphs.put(aURI, new OfflineVirtualGraph(theName, theMappings, theOptions));
        }
    }

    /**
     * Placeholder that keeps a failed graph listed with its name, mappings and options. connect
     * and createServiceQuery throw UnsupportedOperationException, getMatCtx and getTriplesMaps
     * return null, close does nothing, and isAvailable is always false.
     */
    private static class OfflineVirtualGraph implements ExtendedVirtualGraph {
        private final String mName;
        private final Model mMappings;
        private final Properties mOptions;

        public OfflineVirtualGraph(String theName, Model theMappings, Properties theOptions) {
            mName = theName;
            mMappings = theMappings == null ? Models2.newModel() : theMappings;
            mOptions = theOptions;
        }

        @Override
        public void close() throws Exception {
        }

        @Override
        public Connection connect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServiceQuery createServiceQuery(PlanNode theBody) {
            throw new UnsupportedOperationException("Virtual graph is not available");
        }

        @Override
        public VirtualGraphIterator.MaterializationContext getMatCtx(MappingDictionary theDict) {
            return null;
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
        public Set<TriplesMap> getTriplesMaps() {
            return null;
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }

}
