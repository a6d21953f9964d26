/*
 * Runs the plug-in's registry jobs end to end against a HostFixture, where each test registers
 * graphs by name from an options text plus R2RML mappings, or with none so mappings are generated
 * from the tables. Answers are then read back in several ways so that they can be compared with
 * each other: by evaluating plan bodies through the service, by exporting statements and quads
 * through the connectable factory, and by reading explain text and cardinality estimates. Some
 * tests restart the host on the same system index and database to check what the registry keeps.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.plan.Costs;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.eval.service.Service;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Compare;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.util.Models;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plug-in's jobs, each as the host runs it: through the injector, the registry, the service and the connectable
 * factory, on the H2 database of HostFixture.
 */
public class VirtualGraphJobsTest {

    private static final String EX = "http://example.com/";

    /**
     * One scan with variables 0, 1 and 2 as subject, predicate and object, so it matches every
     * triple of a graph; the import, SQL and export tests compare their full triple sets through
     * it.
     */
    private static final PlanNode SELECT_ALL = bgp(new ScanNode(Expressions.variable(0), Expressions.variable(1), Expressions.variable(2)));

    private final HostFixture mHost;

    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * fixture, and the fixture's counter gives every fixture its own in-memory H2 database name.
     */
    public VirtualGraphJobsTest() throws Exception {
        mHost = new HostFixture();
    }

    /**
     * A ScopeNode holding only the given scans and no other children acts as a basic graph
     * pattern.
     */
    private static PlanNode bgp(ScanNode... theScans) {
        return new ScopeNode(Arrays.asList(theScans), Collections.emptyList());
    }

    /**
     * Only predicates are constants here: scan(0, "salary", 1) means ?v0 ex:salary ?v1, with ex:
     * being EX.
     */
    private static ScanNode scan(int theSubject, String thePredicate, int theObject) {
        return new ScanNode(Expressions.variable(theSubject), new Constant(Values.iri(EX + thePredicate)), Expressions.variable(theObject));
    }

    /**
     * Gathers the triples the factory exports for the graph into a set, so order and duplicates do
     * not affect comparisons; each statement's context must be the graph's virtual term.
     */
    private Set<List<Value>> statements(String theGraph) throws Exception {
        Set<List<Value>> aTriples = new HashSet<>();
        // The try-with-resources block closes the iterator even when the context assertion fails
        // partway through.
        try (StatementIterator aIter = mHost.factory.statements(theGraph, mHost.dict, Collections.emptyList())) {
            while (aIter.hasNext()) {
                Statement aStmt = aIter.next();
                assertEquals(VirtualGraphs.term(theGraph), aStmt.getContext());
                aTriples.add(Arrays.asList(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject()));
            }
        }
        return aTriples;
    }

    @Test
    public void wiresServiceRegistryAndFactoryIntoTheHost() throws Exception {
        // The fixture's registry and a fresh lookup from the injector are the same object, so
        // graphs registered by the test are visible to everything the injector built.
        assertSame(mHost.registry, mHost.injector.getInstance(VirtualGraphRegistry.class));
        assertTrue(mHost.factory instanceof VirtualGraphConnectableFactory);
        // The graph is registered before the service is asked about it, because canEvaluate
        // answers only for registered names.
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        // the service in the host's set sees the registry's graphs
        Service aService = mHost.injector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {})).iterator().next();
        assertTrue(aService.canEvaluate(VirtualGraphs.term("g")));
    }

    @Test
    public void registersWithMappingsRefusingTakenNamesAndReportingInvalidMappings() throws Exception {
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        // A second add under a taken name with the last argument false is refused rather than
        // overwriting the graph.
        assertThrows(IllegalArgumentException.class, () -> mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false));
        // With the last argument true, the same add replaces graph "g"; the size stays 1, and
        // ex:salary now reads the NAME column.
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS.replace("\"SALARY\"", "\"NAME\""), true);
        assertEquals(1, mHost.registry.size());
        // replaced: ex:salary now maps the NAME column
        assertTrue(mHost.evaluate("g", bgp(scan(0, "salary", 1)), 0, 1).contains(Arrays.asList(Values.iri(EX + "emp/1"), Values.literal("Ann"))));

        // Two faults are planted at once: an unknown column WAGE and a Dept template using an
        // unknown column CODE.
        IllegalArgumentException aError = assertThrows(IllegalArgumentException.class, () -> mHost.registry.add("bad", mHost.options(),
            HostFixture.MAPPINGS.replace("\"SALARY\"", "\"WAGE\"").replace("{ID}\" ; rr:class ex:Dept", "{CODE}\" ; rr:class ex:Dept"), false));
        // Both names must appear in the single message, so validation reports every faulty column,
        // not just the first one.
        assertTrue(aError.getMessage().contains("WAGE") && aError.getMessage().contains("CODE"), aError.getMessage());
        // A refused registration leaves no graph behind under its name.
        assertFalse(mHost.registry.contains(VirtualGraphs.term("bad")));
    }

    @Test
    public void registersWithoutMappingsOnIncludedOrNotExcludedTables() throws Exception {
        // No mappings are given, so they are generated from the tables; the include list "dept" is
        // written in lower case yet still selects table DEPT, while the exclude list names DEPT in
        // upper case.
        mHost.registry.add("inc", mHost.options("default.mapping.include.tables=dept"), null, false);
        mHost.registry.add("exc", mHost.options("default.mapping.exclude.tables=DEPT"), null, false);

        Set<List<Value>> aTriples = statements("inc");
        // Generated subjects take the form TABLE/KEY=value and generated predicates the form
        // TABLE#COLUMN, both under EX.
        assertTrue(aTriples.contains(Arrays.asList(Values.iri(EX + "DEPT/ID=2"), Values.iri(EX + "DEPT#NAME"), Values.literal("R&D"))));
        assertTrue(aTriples.stream().allMatch(t -> t.get(0).stringValue().startsWith(EX + "DEPT/")), aTriples::toString);
        assertTrue(statements("exc").stream().allMatch(t -> t.get(0).stringValue().startsWith(EX + "EMP/")));
    }

    @Test
    public void listsLooksUpCountsAndRemoves() throws Exception {
        mHost.registry.add("a", mHost.options(), HostFixture.MAPPINGS, false);
        mHost.registry.add("b", mHost.options(), null, false);
        assertEquals(ImmutableSet.of("virtual://a", "virtual://b"), ImmutableSet.copyOf(mHost.registry.getGraphNames()));
        assertEquals("a", mHost.registry.getGraph(VirtualGraphs.term("a")).getName());
        assertEquals(2, mHost.registry.size());

        // remove reports whether a graph was there, so the second call on "a" returns false and a
        // lookup afterwards gives null.
        assertTrue(mHost.registry.remove("a"));
        assertFalse(mHost.registry.remove("a"));
        assertNull(mHost.registry.getGraph(VirtualGraphs.term("a")));
        // After a restart only "b" comes back, so the removal was recorded in the system index and
        // not just in memory.
        assertEquals(1, mHost.restart().registry.size());
    }

    @Test
    public void restoresAfterRestartWithBrokenSourcesOfflineWhenAllowed() throws Exception {
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        // IFEXISTS=TRUE stops H2 from creating the database "none", so connecting to this source
        // fails.
        String aBroken = "jdbc.url=jdbc:h2:mem:none;IFEXISTS=TRUE\njdbc.driver=org.h2.Driver\n";
        assertThrows(RuntimeException.class, () -> mHost.registry.add("down", aBroken, null, false));
        // The same unreachable source is accepted once unavailable.allow=true is added to its
        // options.
        mHost.registry.add("down", aBroken + "unavailable.allow=true", null, false);

        HostFixture aRestarted = mHost.restart();
        assertEquals(2, aRestarted.registry.size());
        // Graph "g" answers again after the restart: 5 name triples, three employees and two
        // departments.
        assertEquals(5, aRestarted.evaluate("g", bgp(scan(0, "name", 1)), 0, 1).size());
        // The unreachable graph is restored, but it is marked unavailable: the service does not
        // claim it, and exporting quads from it throws.
        assertFalse(aRestarted.registry.getGraph(VirtualGraphs.term("down")).isAvailable());
        assertFalse(aRestarted.service.canEvaluate(VirtualGraphs.term("down")));
        assertThrows(StardogException.class, () -> aRestarted.factory.quads("down", aRestarted.dict));
    }

    @Test
    public void claimsOnlyRegisteredVirtualGraphs() throws Exception {
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        assertTrue(mHost.service.canEvaluate(VirtualGraphs.term("g")));
        // An unregistered virtual name and a plain http IRI are both refused, so only registered
        // virtual graph terms are claimed.
        assertFalse(mHost.service.canEvaluate(VirtualGraphs.term("other")));
        assertFalse(mHost.service.canEvaluate(Values.iri("http://g")));
    }

    @Test
    public void answersAQueryBodyBySqlWithExplainAndCardinality() throws Exception {
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        // ?e ex:name ?n . ?e ex:salary ?s FILTER(?s > 150)
        PlanNode aBody = new FilterPlanNode(bgp(scan(0, "name", 1), scan(0, "salary", 2)),
            new Compare(Compare.Op.GT, Expressions.variable(2), new Constant(Values.literal("150", XMLSchema.INTEGER))));

        assertEquals(ImmutableList.of(ImmutableList.of(Values.iri(EX + "emp/2"), Values.literal("Bob"), Values.literal("200", XMLSchema.INTEGER))),
                     mHost.evaluate("g", aBody, 0, 1, 2));
        ServiceQuery aQuery = mHost.query("g", aBody);
        // The explain text shows that the FILTER reached the SQL as a WHERE comparison rather than
        // being evaluated after the rows came back.
        assertTrue(aQuery.explain(HostFixture.varInfo(0, 1, 2)).contains("\"SALARY\" > 150"));
        double aCard = aQuery.estimateCardinality(new Costs.CostingContext(HostFixture.varInfo(0, 1, 2))).value();
        // Only Bob passes the filter, yet the estimate is only bounded to (0, 3], since the
        // planner does not know the real count.
        assertTrue(aCard > 0 && aCard <= 3, "cardinality " + aCard);
    }

    @Test
    public void importsAllTriplesAsTheSqlTranslationAnswersThem() throws Exception {
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        // "sql" differs from "g" only in import.optimize=false, so the two graphs answer
        // SELECT_ALL by different routes over the same mappings.
        mHost.registry.add("sql", mHost.options("import.optimize=false"), HostFixture.MAPPINGS, false);

        // With default options, a select-all body is planned as a VirtualGraphImport, as the
        // explain text shows.
        assertTrue(mHost.query("g", SELECT_ALL).explain(HostFixture.varInfo()).startsWith("VirtualGraphImport"));
        List<List<Value>> aImported = mHost.evaluate("g", SELECT_ALL, 0, 1, 2);
        // 4 triples for Ann and Bob each, 2 for Carl who has no salary and no department, 2 per department
        assertEquals(14, aImported.size());
        assertTrue(aImported.contains(Arrays.asList(Values.iri(EX + "emp/3"), Values.iri(EX + "name"), Values.literal("Carl"))));
        // Both routes must give the same set of triples.
        assertEquals(new HashSet<>(aImported), new HashSet<>(mHost.evaluate("sql", SELECT_ALL, 0, 1, 2)));
    }

    @Test
    public void exportsStatementsAndQuads() throws Exception {
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        Set<List<Value>> aStatements = statements("g");
        // Exported statements equal what SELECT_ALL evaluates to, as sets.
        assertEquals(new HashSet<>(mHost.evaluate("g", SELECT_ALL, 0, 1, 2)), aStatements);

        Set<List<Value>> aQuads = new HashSet<>();
        // Quads hold dictionary ids, so each part is decoded through the same dictionary before
        // comparing.
        try (CloseableIterator<Quad> aIter = mHost.factory.quads("g", mHost.dict)) {
            while (aIter.hasNext()) {
                Quad aQuad = aIter.next();
                assertEquals(VirtualGraphs.term("g"), mHost.dict.getValue(aQuad.getContext()));
                // a NULL column (Carl's department) yields no quad, not one with id 0
                aQuads.add(Arrays.asList(mHost.dict.getValue(aQuad.getSubject()), mHost.dict.getValue(aQuad.getPredicate()),
                                         mHost.dict.getValue(aQuad.getObject())));
            }
        }
        assertEquals(aStatements, aQuads);
    }

    @Test
    public void exportsMappingsAsR2rml() throws Exception {
        mHost.registry.add("g", mHost.options(), HostFixture.MAPPINGS, false);
        mHost.registry.add("direct", mHost.options(), null, false);
        Model aGiven = Rio.parse(new StringReader(HostFixture.MAPPINGS), "tag:stardog:api:", RDFFormat.TURTLE);
        // Models.isomorphic ignores blank node labels, so the registry keeps the given mappings
        // unchanged apart from those labels.
        assertTrue(Models.isomorphic(aGiven, mHost.registry.getGraph(VirtualGraphs.term("g")).getMappings()));

        // the generated mappings, registered as given ones, map the same triples
        StringWriter aGenerated = new StringWriter();
        // The generated mappings of "direct" are serialised to Turtle and registered again as
        // given mappings under "copy".
        Rio.write(mHost.registry.getGraph(VirtualGraphs.term("direct")).getMappings(), aGenerated, RDFFormat.TURTLE);
        mHost.registry.add("copy", mHost.options(), aGenerated.toString(), false);
        assertEquals(statements("direct"), statements("copy"));
        // 6 triples for Ann and Bob each (type, 4 columns, department), 3 for Carl, 3 per department
        assertEquals(21, statements("direct").size());
    }
}
