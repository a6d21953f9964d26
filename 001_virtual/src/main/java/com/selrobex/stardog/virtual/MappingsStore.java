/*
 * Persists virtual-graph registry records as RDF in the system index. Each graph has its own
 * context, holding a properties literal and, when present, a mappings literal, both with the graph
 * IRI as subject. A statement (GRAPHS, record, graphIRI) in the STORE context lists each stored
 * graph. store writes both parts, update rewrites only the graph's own context, remove deletes
 * both, and getMappings follows the STORE statements to rebuild records. Each write opens its own
 * connection, begins a transaction and commits once.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.Index;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexWriter;
import com.selrobex.stardog.index.Indexes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;

/**
 * Representation/persistence of virtual graph/R2RML mappings.
 *
 */
final class MappingsStore {

    /**
     * The index is taken from the provider once, at construction, and reused by every call.
     */
    private final Index mSystemIndex;

    private static final ValueFactory VF = StardogValueFactory.instance();

    private static final MappingsOntology ONTOLOGY = MappingsOntology.ONTOLOGY;

    // Subject of the records listing the stored virtual graphs
    private static final IRI GRAPHS = ONTOLOGY.term("graphs");

    // Context holding those records
    private static final IRI STORE = ONTOLOGY.term("store");

    @Inject
    MappingsStore(@Named("system.index") final Provider<Index> theSystemIndex) throws IndexException {
        mSystemIndex = theSystemIndex.get();
    }

    void store(final RegistryRecord theRecord) throws Exception {
        // store virtual graph for recovery upon restart

        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();

            try (IndexWriter aWriter = aConn.getWriter()) {
                // The listing statement lives in the STORE context; getMappings discovers graphs
                // only through the objects of this context.
                final Statement aGraphRecord = VF.createStatement(GRAPHS, ONTOLOGY.record, theRecord.mGraph, STORE);

                final List<Statement> aStatements = theRecord.toStatements();

                // toStatements returns a fresh mutable list, so the listing statement can be
                // appended and written in the same batch.
                aStatements.add(aGraphRecord);

                Indexes.add(aWriter, aStatements);
            }

            // The commit follows the closing of the writer, which the inner try block guarantees.
            aConn.commit();
        }
    }

    List<RegistryRecord> getMappings() throws Exception {
        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();

            try (IndexReader aReader = aConn.getReader()) {
                ImmutableList.Builder<RegistryRecord> aRecords = ImmutableList.builder();

                // Matches every statement in the STORE context whatever its subject or predicate,
                // and treats each object as a graph IRI.
                try (CloseableIterator<Statement> aIter = Indexes.statements(aReader, null, null, null, STORE)) {
                    while (aIter.hasNext()) {
                        final IRI aGraph = VF.createIRI(aIter.next().getObject().stringValue());

                        // Reads the graph's own context. If a predicate appears more than once,
                        // the last value read wins.
                        try (CloseableIterator<Statement> aStatements = Indexes.statements(aReader, null, null, null, aGraph)) {

                            String aMappings = null;
                            String aProperties = null;

                            while (aStatements.hasNext()) {
                                final Statement aStmt = aStatements.next();
                                if (ONTOLOGY.mappings.equals(aStmt.getPredicate())) {
                                    aMappings = aStmt.getObject().stringValue();
                                }
                                if (ONTOLOGY.properties.equals(aStmt.getPredicate())) {
                                    aProperties = aStmt.getObject().stringValue();
                                }
                            }

                            // A missing properties literal throws out of the whole method, so one
                            // bad record stops every record from loading.
                            if (aProperties == null) {
                                throw new StardogException("Cannot recover mappings from store");
                            }

                            // Mappings stay null when the graph's context has no mappings literal.
                            aRecords.add(new RegistryRecord(aGraph, aProperties, aMappings));
                        }
                    }
                }

                return aRecords.build();
            }
        }
    }

    /**
     * The STORE listing statement is left alone, since the graph is already listed.
     */
    void update(final RegistryRecord theRecord) throws Exception {

        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();

            try (IndexWriter aWriter = aConn.getWriter()) {
                // Clearing the context first ensures that an old mappings literal does not survive
                // when the new record has no mappings.
                Indexes.removeContext(aWriter, theRecord.mGraph);
                Indexes.add(aWriter, theRecord.toStatements());
            }

            aConn.commit();
        }
    }

    void remove(IRI theGraph) throws Exception {
        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();

            try (IndexWriter aWriter = aConn.getWriter()) {
                Indexes.removeContext(aWriter, theGraph);
                // This statement must be identical to the one store writes, or the listing stays
                // behind and getMappings would then fail on the empty context.
                final Set<Statement> aGraphRecord = ImmutableSet.of(VF.createStatement(GRAPHS, ONTOLOGY.record, theGraph, STORE));
                Indexes.remove(aWriter, aGraphRecord);
            }

            aConn.commit();
        }
    }

    /**
     * Virtual graph record
     */
    static class RegistryRecord {
        /**
         * getGraph hands out only the local name; the registry turns it back into an IRI with
         * VirtualGraphs.term.
         */
        private final IRI mGraph;
        private final String mProperties;
        private final String mMappings;

        RegistryRecord(IRI theGraph, String theProperties, String theMappings) {
            mGraph = theGraph;
            mProperties = theProperties;
            mMappings = theMappings;
        }

        public String getGraph() {
            return mGraph.getLocalName();
        }

        public String getProperties() {
            return mProperties;
        }

        public String getMappings() { return mMappings; }

        /**
         * Convert this record to a list of RDF statements in the system graph.
         */
        List<Statement> toStatements() {
            // Each statement uses the graph IRI as its context, which is exactly what update and
            // remove clear with removeContext.
            final List<Statement> aList = Lists.newArrayList();

            // store params of the connection to source DB so you can reconnect
            aList.add(VF.createStatement(mGraph, ONTOLOGY.properties, VF.createLiteral(mProperties), mGraph));

            // mappings may be absent
            if (mMappings != null) {
                // store R2RML mappings
                aList.add(VF.createStatement(mGraph, ONTOLOGY.mappings, VF.createLiteral(mMappings), mGraph));
            }

            return aList;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RegistryRecord)) {
                return false;
            }
            RegistryRecord that = (RegistryRecord) obj;
            return Objects.equals(mGraph, that.mGraph) &&
                    Objects.equals(mProperties, that.mProperties) &&
                    Objects.equals(mMappings, that.mMappings);
        }

        /**
         * Consistent with equality
         */
        @Override
        public int hashCode() {
            // Hashes only the graph IRI. Records that are equal share it, and records for one
            // graph with different strings fall into the same bucket.
            return Objects.hash(mGraph);
        }
    }

    /**
     * RDF representation of a virtual graph registry record
     */
    private static class MappingsOntology extends Vocabulary {

        /**
         * Single shared instance; MappingsStore's static GRAPHS and STORE terms are built from it
         * as well.
         */
        static final MappingsOntology ONTOLOGY = new MappingsOntology();

        private MappingsOntology() {
            // Namespace prefix for every term of this vocabulary, e.g. the predicate
            // term("properties") under "tag:stardog:api:mappingsstore:".
            super("tag:stardog:api:mappingsstore:");
        }

        final IRI properties = term("properties");
        final IRI mappings = term("mappings");
        final IRI record = term("record");
    }
}
