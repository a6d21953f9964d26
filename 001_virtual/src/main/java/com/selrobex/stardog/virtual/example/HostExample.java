/*
 * Builds a small H2 database and an injector with the plug-in module, then drives a virtual graph
 * over that database the way the host would, printing a heading before each step. main registers
 * the graph, finds the service that claims its IRI and runs a filtered query and a select-all
 * through it, then exports the graph through the connectable factory as statements and as quads.
 * After that it registers a graph without mappings, prints the mappings it gets, and removes both
 * graphs. One registry and one mapping dictionary are shared by all steps, and rows turns the
 * dictionary ids in solutions back into values.
 */
package com.selrobex.stardog.virtual.example;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.stardog.db.ConnectableFactory;
import com.selrobex.stardog.index.InMemoryIndex;
import com.selrobex.stardog.index.Index;
import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.index.dictionary.InMemoryMappingDictionary;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.eval.service.Service;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Compare;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.selrobex.stardog.security.PasswordFile;
import com.selrobex.stardog.virtual.VirtualGraphModule;
import com.selrobex.stardog.virtual.VirtualGraphRegistry;
import com.selrobex.stardog.virtual.VirtualGraphs;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFFormat;

/**
 * Plays the host database server, which can't be had: it loads the plug-in's module into its injector with the
 * bindings the plug-in asks for (system index, password file), makes a small H2 database and then does, through the
 * plug-in, what the host does with a virtual graph, printing each step.
 */
public final class HostExample {

    /**
     * The same base serves as the ex: prefix in the mappings, as the IRIs in the query plans and
     * as the base option, so the query constants match the IRIs the mappings produce.
     */
    private static final String EX = "http://example.com/";

    /** R2RML for the database: ex:Dept and ex:Emp (ex:name, ex:salary, ex:dept to the department). */
    public static final String MAPPINGS =
        "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix ex: <http://example.com/> .\n" +
        "<#Dept> rr:logicalTable [ rr:tableName \"DEPT\" ] ;\n" +
        "  rr:subjectMap [ rr:template \"http://example.com/dept/{ID}\" ; rr:class ex:Dept ] ;\n" +
        "  rr:predicateObjectMap [ rr:predicate ex:name ; rr:objectMap [ rr:column \"NAME\" ] ] .\n" +
        "<#Emp> rr:logicalTable [ rr:tableName \"EMP\" ] ;\n" +
        "  rr:subjectMap [ rr:template \"http://example.com/emp/{ID}\" ; rr:class ex:Emp ] ;\n" +
        "  rr:predicateObjectMap [ rr:predicate ex:name ; rr:objectMap [ rr:column \"NAME\" ] ] ;\n" +
        "  rr:predicateObjectMap [ rr:predicate ex:salary ; rr:objectMap [ rr:column \"SALARY\" ] ] ;\n" +
        "  rr:predicateObjectMap [ rr:predicate ex:dept ; rr:objectMap [ rr:parentTriplesMap <#Dept> ;\n" +
        "      rr:joinCondition [ rr:child \"DEPT_ID\" ; rr:parent \"ID\" ] ] ] .\n";

    private HostExample() {
    }

    /**
     * The host's injector with the plug-in's module and the bindings the plug-in injects.
     */
    public static Injector createInjector(final Index theSystemIndex) {
        return Guice.createInjector(new VirtualGraphModule(), new AbstractModule() {
            @Override
            protected void configure() {
                // The binding names have to match the names on the plug-in's injection points, or
                // those dependencies stay unbound.
                bind(Index.class).annotatedWith(Names.named("system.index")).toInstance(theSystemIndex);
                bind(PasswordFile.class).annotatedWith(Names.named("service.pwdfile")).toInstance(new PasswordFile());
            }
        });
    }

    /**
     * DEPT(ID, NAME) and EMP(ID, NAME, SALARY, DEPT_ID references DEPT); Carl has no salary and no department.
     */
    public static void createDatabase(final String theUrl) throws SQLException {
        // These are the same credentials that options writes, so the plug-in can open the database
        // that is built here.
        try (Connection aConn = DriverManager.getConnection(theUrl, "sa", "")) {
            aConn.createStatement().execute("CREATE TABLE DEPT(ID INT PRIMARY KEY, NAME VARCHAR(50))");
            aConn.createStatement().execute("CREATE TABLE EMP(ID INT PRIMARY KEY, NAME VARCHAR(50), SALARY INT, DEPT_ID INT REFERENCES DEPT(ID))");
            // DEPT is filled before EMP because EMP.DEPT_ID references DEPT(ID), and the reverse
            // order would break the constraint.
            insert(aConn, "INSERT INTO DEPT VALUES(?, ?)", new Object[][] { { 1, "Sales" }, { 2, "R&D" } });
            // Under R2RML a NULL column gives no triple, so Carl gets a name but no ex:salary or
            // ex:dept triple.
            insert(aConn, "INSERT INTO EMP VALUES(?, ?, ?, ?)",
                   new Object[][] { { 1, "Ann", 100, 1 }, { 2, "Bob", 200, 2 }, { 3, "Carl", null, null } });
        }
    }

    private static void insert(final Connection theConn, final String theSql, final Object[][] theRows) throws SQLException {
        try (PreparedStatement aStmt = theConn.prepareStatement(theSql)) {
            for (Object[] aRow : theRows) {
                for (int i = 0; i < aRow.length; i++) {
                    // JDBC parameters are numbered from 1, so value i of a row fills placeholder i
                    // + 1. Each row runs as its own update on the same prepared statement.
                    aStmt.setObject(i + 1, aRow[i]);
                }
                aStmt.executeUpdate();
            }
        }
    }

    /**
     * The options text of a virtual graph over the database.
     */
    public static String options(final String theUrl) {
        // Writes one key=value pair per line in properties form; jdbc.password is left empty to
        // match the empty password used in createDatabase.
        return "jdbc.url=" + theUrl + "\njdbc.driver=org.h2.Driver\njdbc.username=sa\njdbc.password=\nbase=" + EX + "\n";
    }

    public static void main(String[] args) throws Exception {
        // H2 drops an in-memory database when its last connection closes. DB_CLOSE_DELAY=-1 keeps
        // it alive after createDatabase closes its connection, so the plug-in still finds the
        // tables.
        final String aUrl = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
        createDatabase(aUrl);

        final Injector aInjector = createInjector(new InMemoryIndex());
        final VirtualGraphRegistry aRegistry = aInjector.getInstance(VirtualGraphRegistry.class);
        // A single dictionary is passed to every evaluation and export, so the ids they return can
        // be decoded with this same dictionary.
        final MappingDictionary aDict = new InMemoryMappingDictionary();

        System.out.println("== register virtual graph 'people' from options and R2RML mappings");
        aRegistry.add("people", options(aUrl), MAPPINGS, false);
        System.out.println("graphs: " + ImmutableList.copyOf(aRegistry.getGraphNames()));

        // the host hands SERVICE <virtual://people> { ... } to the service that claims the IRI
        final IRI aGraph = VirtualGraphs.term("people");
        final Set<Service> aServices = aInjector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {}));
        // Guava's find throws NoSuchElementException when no bound service accepts the IRI.
        final Service aService = Iterators.find(aServices.iterator(), s -> s.canEvaluate(aGraph));

        // ?e ex:name ?n . ?e ex:salary ?s FILTER(?s > 150)
        final int e = 0, n = 1, s = 2;
        // The two scans share e and so join on the employee, and the filter applies to the joined
        // rows. With the data, Ann's 100 fails 100 > 150, Bob's 200 passes, and Carl has no salary
        // triple to join, so only Bob's row is expected.
        final PlanNode aBody = new FilterPlanNode(new ScopeNode(ImmutableList.of(
            new ScanNode(Expressions.variable(e), new Constant(Values.iri(EX + "name")), Expressions.variable(n)),
            new ScanNode(Expressions.variable(e), new Constant(Values.iri(EX + "salary")), Expressions.variable(s))), Collections.emptyList()),
            new Compare(Compare.Op.GT, Expressions.variable(s), new Constant(Values.literal("150", XMLSchema.INTEGER))));
        final PlanVarInfo aVarInfo = new PlanVarInfo(ImmutableMap.of(e, "e", n, "n", s, "s"));

        System.out.println("== query: ?e ex:name ?n . ?e ex:salary ?s FILTER(?s > 150)");
        final ServiceQuery aQuery = aService.createQuery(aGraph, aBody);
        // The solution iterator is handed to print, which drains it and closes it through rows.
        print(aQuery.evaluate(new ExecutionContext(aDict), null, aVarInfo), aDict, e, n, s);
        System.out.println("== explain");
        System.out.println(aQuery.explain(aVarInfo));

        System.out.println("== import: ?s ?p ?o");
        // A single scan with variables in all three positions. Here n and s are reused to stand
        // for predicate and object.
        final PlanNode aSelectAll = new ScopeNode(ImmutableList.of(new ScanNode(Expressions.variable(e), Expressions.variable(n), Expressions.variable(s))),
                                                  Collections.emptyList());
        final ServiceQuery aImport = aService.createQuery(aGraph, aSelectAll);
        System.out.println(aImport.explain(aVarInfo));
        print(aImport.evaluate(new ExecutionContext(aDict), null, aVarInfo), aDict, e, n, s);

        // getOnlyElement fails when the set is empty or holds more than one factory, so exactly
        // one must be bound.
        final ConnectableFactory aFactory = Iterators.getOnlyElement(
            aInjector.getInstance(Key.get(new TypeLiteral<Set<ConnectableFactory>>() {})).iterator());
        System.out.println("== export as statements");
        // try-with-resources closes the export iterator even if printing fails. No namespaces are
        // passed.
        try (StatementIterator aStatements = aFactory.statements("people", aDict, Collections.emptyList())) {
            aStatements.forEachRemaining(System.out::println);
        }
        System.out.println("== export as quads (dictionary ids)");
        try (CloseableIterator<Quad> aQuads = aFactory.quads("people", aDict)) {
            aQuads.forEachRemaining(System.out::println);
        }

        System.out.println("== register virtual graph 'direct' without mappings; its generated mappings as R2RML");
        // With null mappings the registry builds mappings of its own, and these are what
        // getMappings returns below. The two namespaces only shorten the printed Turtle.
        aRegistry.add("direct", options(aUrl), null, false);
        RDFWriters.write(aRegistry.getGraph(VirtualGraphs.term("direct")).getMappings(), RDFFormat.TURTLE,
                         ImmutableList.of(Values.namespace("rr", "http://www.w3.org/ns/r2rml#"), Values.namespace("ex", EX)), System.out);

        System.out.println("== remove both");
        // The boolean results of remove are ignored, so the printed list of names is the only
        // check that both graphs are gone.
        aRegistry.remove("people");
        aRegistry.remove("direct");
        System.out.println("graphs: " + ImmutableList.copyOf(aRegistry.getGraphNames()));
    }

    private static void print(final SolutionIterator<Solution> theSolutions, final MappingDictionary theDict, final int... theVars) {
        // Cells are joined with two spaces, and a null cell, meaning an unbound variable, is
        // printed as "null".
        rows(theSolutions, theDict, theVars).forEach(r -> System.out.println(Joiner.on("  ").useForNull("null").join(r)));
    }

    /**
     * Reads the solutions to their end: one row each, the values of theVars in order (null: unbound).
     */
    public static List<List<Value>> rows(final SolutionIterator<Solution> theSolutions, final MappingDictionary theDict, final int... theVars) {
        final List<List<Value>> aRows = new ArrayList<>();
        // The caller hands over the iterator, and it is closed here even when reading throws part
        // way.
        try (SolutionIterator<Solution> aSolutions = theSolutions) {
            while (aSolutions.hasNext()) {
                final Solution aSolution = aSolutions.next();
                final List<Value> aRow = new ArrayList<>();
                for (int aVar : theVars) {
                    // The solution holds a dictionary id for the variable, and the dictionary
                    // gives back the value.
                    aRow.add(theDict.getValue(aSolution.get(aVar)));
                }
                aRows.add(aRow);
            }
        }
        return aRows;
    }
}
