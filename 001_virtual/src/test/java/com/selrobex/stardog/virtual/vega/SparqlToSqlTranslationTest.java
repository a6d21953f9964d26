/*
 * Checks how SPARQL plan bodies are translated to SQL and answered by H2. All tests share one
 * HostFixture built once in @BeforeAll, holding graph "g" with the fixture's mappings and "chain"
 * built over a view. Several tests register further graphs, and some create tables in the same
 * database, so every graph and table name must be unused by other tests. Bodies are built from
 * small helpers over integer variable ids, and rows turns the answers into sorted strings, so
 * results can be compared without depending on SQL row order. Where a datatype or language tag
 * matters, a test compares Values directly instead.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.DistinctPlanNode;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.GroupPlanNode;
import com.selrobex.stardog.plan.JoinPlanNode;
import com.selrobex.stardog.plan.OrderPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.Projection;
import com.selrobex.stardog.plan.ProjectionElement;
import com.selrobex.stardog.plan.ProjectionExpression;
import com.selrobex.stardog.plan.ProjectionPlanNode;
import com.selrobex.stardog.plan.PropertyPathPlanNode;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.SlicePlanNode;
import com.selrobex.stardog.plan.UnionPlanNode;
import com.selrobex.stardog.plan.ValuesPlanNode;
import com.selrobex.stardog.plan.aggregates.Aggregate;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.selrobex.stardog.plan.filter.expr.Or;
import com.selrobex.stardog.plan.filter.functions.numeric.Min;
import com.selrobex.stardog.plan.filter.functions.numeric.Multiply;
import com.selrobex.stardog.plan.filter.functions.string.Contains;
import com.selrobex.stardog.plan.filter.functions.string.LangMatches;
import com.selrobex.stardog.plan.filter.functions.string.StartsWith;
import com.selrobex.stardog.virtual.HostFixture;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;

import static com.selrobex.stardog.plan.filter.Expressions.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SPARQL constructs a query body may hold, translated to SQL and run by H2 through the plug-in as the host
 * wires it. Data (HostFixture): DEPT 1 Sales, 2 R&D; EMP 1 Ann 100 dept 1, 2 Bob 200 dept 2, 3 Carl with NULLs.
 */
class SparqlToSqlTranslationTest {

    private static final String EX = "http://example.com/";

    /**
     * Variable ids; rows and evaluate return the bound values in the order the ids are passed, and
     * a test may reuse an id in any role, such as E holding a maximum.
     */
    private static final int E = 0, N = 1, S = 2, D = 3, C = 4;

    private static HostFixture host;

    @BeforeAll
    static void register() throws Exception {
        host = new HostFixture();
        host.registry.add("g", host.options(), HostFixture.MAPPINGS, false);
        // Each EMP row with id i links node/i to node/(i+1) by ex:next, so ids 1 to 3 form the
        // chain node/1, node/2, node/3, node/4.
        host.registry.add("chain", host.options(), "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix ex: <http://example.com/> .\n" +
            "<#Node> rr:logicalTable [ rr:sqlQuery \"SELECT ID, ID + 1 AS NXT FROM EMP\" ] ; rr:subjectMap [ rr:template \"http://example.com/node/{ID}\" ] ;\n" +
            "  rr:predicateObjectMap [ rr:predicate ex:next ; rr:objectMap [ rr:template \"http://example.com/node/{NXT}\" ] ] .\n", false);
    }

    private static Constant iri(String theLocal) {
        return new Constant(Values.iri(EX + theLocal));
    }

    private static ScanNode scan(QueryTerm theS, String thePred, QueryTerm theO) {
        // A null predicate stands for rdf:type.
        return new ScanNode(theS, thePred == null ? new Constant(RDF.TYPE) : iri(thePred), theO);
    }

    private static ScopeNode bgp(ScanNode... theScans) {
        return new ScopeNode(Arrays.asList(theScans), Collections.emptyList());
    }

    /** Each solution as its values' strings ("-" unbound) joined by spaces; sorted unless theOrdered. */
    private static List<String> rows(String theGraph, PlanNode theBody, boolean theOrdered, int... theVars) throws Exception {
        List<String> aRows = host.evaluate(theGraph, theBody, theVars).stream()
                                 .map(r -> r.stream().map(v -> v == null ? "-" : v.stringValue().replace(EX, ""))
                                            .collect(Collectors.joining(" ")))
                                 .collect(Collectors.toList());
        // Tests that check ORDER BY pass theOrdered as true so the SQL order is kept.
        return theOrdered ? aRows : aRows.stream().sorted().collect(Collectors.toList());
    }

    /** Runs the statements on the host's database. */
    private static void execute(String... theStatements) throws Exception {
        // Opens a separate JDBC connection to the fixture's URL; the in-memory database outlives
        // each connection because of DB_CLOSE_DELAY=-1 in that URL.
        try (Connection aConn = DriverManager.getConnection(host.url, "sa", ""); Statement aStmt = aConn.createStatement()) {
            for (String aSql : theStatements) {
                aStmt.execute(aSql);
            }
        }
    }

    /** ?e a ex:Emp ; ex:name ?n OPTIONAL { ?e ex:salary ?s } */
    private static PlanNode namesWithOptionalSalary() {
        // The LEFT outer join keeps employees who have no salary triple.
        return new JoinPlanNode(bgp(scan(variable(E), null, iri("Emp")), scan(variable(E), "name", variable(N))),
                                bgp(scan(variable(E), "salary", variable(S))), JoinPlanNode.OuterType.LEFT);
    }

    @Test
    void nullColumnsGiveNoTripleAndOptionalLeavesThemUnbound() throws Exception {
        // Carl's NULL salary produces no triple in the plain scan; under OPTIONAL, Carl's row
        // stays with S unbound.
        assertEquals(Arrays.asList("emp/1 100", "emp/2 200"), rows("g", bgp(scan(variable(E), "salary", variable(S))), false, E, S));
        assertEquals(Arrays.asList("Ann 100", "Bob 200", "Carl -"), rows("g", namesWithOptionalSalary(), false, N, S));
    }

    @Test
    void unionKeepsEachSidesVariables() throws Exception {
        PlanNode aBody = new UnionPlanNode(bgp(scan(variable(E), null, iri("Dept")), scan(variable(E), "name", variable(N))),
                                           bgp(scan(variable(E), "salary", variable(S))));
        // Departments leave S unbound and salary rows leave N unbound, so neither side of the
        // union loses its own variables.
        assertEquals(Arrays.asList("dept/1 Sales -", "dept/2 R&D -", "emp/1 - 100", "emp/2 - 200"), rows("g", aBody, false, E, N, S));
    }

    @Test
    void bindAddsAComputedColumnOfItsType() throws Exception {
        PlanNode aBody = new BindPlanNode(bgp(scan(variable(E), "salary", variable(S))),
                                          ImmutableMap.of(D, new Multiply(variable(S), new Constant(Values.literal("2", XMLSchema.INTEGER)))));
        // Compared as Values rather than strings, so the doubled results, 200 and 400, must also
        // keep the type xsd:integer.
        assertEquals(ImmutableSet.of(Values.literal("200", XMLSchema.INTEGER), Values.literal("400", XMLSchema.INTEGER)),
                     host.evaluate("g", aBody, D).stream().map(r -> r.get(0)).collect(Collectors.toSet()));
    }

    @Test
    void minTakesTheSmallerValueOfEachRow() throws Exception {
        PlanNode aBody = new BindPlanNode(bgp(scan(variable(E), "salary", variable(S))),
                                          ImmutableMap.of(D, new Min(variable(S), new Constant(Values.literal("150", XMLSchema.INTEGER)))));
        // Per row, 100 stays 100 and 200 becomes 150.
        assertEquals(Arrays.asList("100", "150"), rows("g", aBody, false, D));
    }

    @Test
    void stringFiltersMatchTheirTextLiterally() throws Exception {
        PlanNode aNames = bgp(scan(variable(E), "name", variable(N)));
        // "%" and "_" are no wildcards: no name contains "%" or starts with "_a"
        PlanNode aBody = new FilterPlanNode(aNames, new Or(new Contains(variable(N), new Constant(Values.literal("%"))),
            new Or(new StartsWith(variable(N), new Constant(Values.literal("_a"))), new Contains(variable(N), new Constant(Values.literal("nn"))))));
        assertEquals(Arrays.asList("Ann"), rows("g", aBody, false, N));
        // a language range matches its tag and the tag's subtags, not a longer tag
        assertEquals(5, rows("g", new FilterPlanNode(aNames, new LangMatches(new Constant(Values.literal("de-CH")), new Constant(Values.literal("DE")))), false, N).size());
        // "den" is a different tag, not a subtag of "de", so the filter is false and no row is
        // returned.
        assertEquals(Collections.emptyList(), rows("g", new FilterPlanNode(aNames, new LangMatches(new Constant(Values.literal("den")), new Constant(Values.literal("de")))), false, N));
    }

    @Test
    void constantsKeepTheirKind() throws Exception {
        host.registry.add("motto", host.options(), "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix ex: <http://example.com/> .\n" +
            "<#Dept> rr:logicalTable [ rr:tableName \"DEPT\" ] ; rr:subjectMap [ rr:template \"http://example.com/dept/{ID}\" ] ;\n" +
            "  rr:predicateObjectMap [ rr:predicate ex:motto ; rr:objectMap [ rr:constant \"hallo\"@de ] ] .\n", false);
        // The constant's language tag "de" must survive the translation, which is why Values are
        // compared here.
        assertEquals(ImmutableSet.of(Values.literal("hallo", "de")),
                     host.evaluate("motto", bgp(scan(variable(E), "motto", variable(N))), N).stream().map(r -> r.get(0)).collect(Collectors.toSet()));
        // a constant IRI projected onto a variable
        PlanNode aBody = new ProjectionPlanNode(bgp(scan(variable(E), "salary", variable(S))), new Projection(new ProjectionExpression(
            new ProjectionElement(variable(E), E), new ProjectionElement(iri("Emp"), C))));
        // The constant IRI ex:Emp is projected onto C next to each employee that has a salary.
        assertEquals(Arrays.asList("emp/1 Emp", "emp/2 Emp"), rows("g", aBody, false, E, C));
    }

    @Test
    void valuesOfMixedTypesJoinTheColumnTheyMatch() throws Exception {
        // Three VALUES rows: "Ann" matches a name, "Zed" matches none, and the integer 7 cannot
        // equal a text column; the mixed types must not make the query fail.
        PlanNode aValues = new ValuesPlanNode(ImmutableList.of(N), ImmutableList.of(
            new ValuesPlanNode.Bindings(ImmutableMap.of(N, Values.literal("Ann"))),
            new ValuesPlanNode.Bindings(ImmutableMap.of(N, Values.literal("Zed"))),
            new ValuesPlanNode.Bindings(ImmutableMap.of(N, Values.literal("7", XMLSchema.INTEGER)))));
        PlanNode aBody = new ScopeNode(ImmutableList.of(scan(variable(E), "name", variable(N))), ImmutableList.of(aValues));
        assertEquals(Arrays.asList("emp/1 Ann"), rows("g", aBody, false, E, N));
    }

    @Test
    void aggregatesOverAllRows() throws Exception {
        PlanNode aBody = new GroupPlanNode(bgp(scan(variable(E), "salary", variable(S))), ImmutableSet.of(), ImmutableMap.of(
            N, new Aggregate("count", false, Expressions.STAR), D, new Aggregate("sum", false, variable(S)),
            C, new Aggregate("min", false, variable(S)), E, new Aggregate("max", false, variable(S))));
        // With no group keys, all salary triples form one group: count 2, sum 100 + 200 = 300, min
        // 100, max 200.
        assertEquals(Arrays.asList("2 300 100 200"), rows("g", aBody, false, N, D, C, E));
    }

    @Test
    void groupByMergesEqualKeysFromUnionedMappings() throws Exception {
        // Grouping on the predicate merges rows coming from different mappings: rdf:type gets 3
        // employees plus 2 departments, 5 in all, and name likewise 5.
        PlanNode aBody = new GroupPlanNode(bgp(new ScanNode(variable(E), variable(C), variable(N))), ImmutableSet.of(C),
                                           ImmutableMap.of(D, new Aggregate("count", false, Expressions.STAR)));
        assertEquals(Arrays.asList("dept 2", RDF.TYPE.stringValue() + " 5", "name 5", "salary 2"), rows("g", aBody, false, C, D));
    }

    @Test
    void distinctOverUnionOfNumbersAndTextKeepsBoth() throws Exception {
        PlanNode aBody = new DistinctPlanNode(new UnionPlanNode(bgp(scan(variable(E), "salary", variable(N))), bgp(scan(variable(E), "name", variable(N)))));
        // N holds integers from one side of the union and text from the other; DISTINCT keeps
        // "emp/1 100" and "emp/1 Ann" apart.
        assertEquals(Arrays.asList("dept/1 Sales", "dept/2 R&D", "emp/1 100", "emp/1 Ann", "emp/2 200", "emp/2 Bob", "emp/3 Carl"),
                     rows("g", aBody, false, E, N));
    }

    @Test
    void orderByPutsUnboundLastWhenDescendingThenLimitAndOffset() throws Exception {
        // Sorting descending gives Bob 200, Ann 100, then unbound Carl last; the slice skips one
        // row and keeps two, leaving Ann and Carl.
        PlanNode aBody = new SlicePlanNode(new OrderPlanNode(namesWithOptionalSalary(), ImmutableList.of(new OrderPlanNode.OrderBy(variable(S), false))), 2, 1);
        assertEquals(Arrays.asList("Ann 100", "Carl -"), rows("g", aBody, true, N, S));
    }

    @Test
    void distinctDropsSolutionsEqualAcrossUnionedMappings() throws Exception {
        PlanNode aBody = new DistinctPlanNode(new ProjectionPlanNode(bgp(new ScanNode(variable(E), variable(C), variable(N))),
                                                                     new Projection(new ProjectionExpression(new ProjectionElement(variable(C), C)))));
        // Each predicate appears once, even though several mappings produce it.
        assertEquals(Arrays.asList("dept", RDF.TYPE.stringValue(), "name", "salary"), rows("g", aBody, false, C));
    }

    @Test
    void propertyPathFollowsAChainOfSteps() throws Exception {
        PlanNode aBody = new PropertyPathPlanNode(bgp(scan(iri("node/2"), "next", variable(D))), iri("node/2"), variable(D), 1);
        // From node/2 the path reaches node/3 and then node/4; there is no EMP row 4, so node/4
        // has no ex:next and the path stops there.
        assertEquals(Arrays.asList("node/3", "node/4"), rows("chain", aBody, false, D));
    }

    @Test
    void pathAnswersRightAfterAnEarlierPath() throws Exception {
        // The first path's answer is discarded; it only has to run before the second one, which
        // must then answer correctly.
        rows("chain", new PropertyPathPlanNode(bgp(scan(iri("node/2"), "next", variable(D))), iri("node/2"), variable(D), 0), false, D);
        PlanNode aBody = new PropertyPathPlanNode(bgp(scan(variable(E), "next", iri("node/3"))), variable(E), iri("node/3"), 1);
        // node/2 reaches node/3 in one step and node/1 reaches it in two.
        assertEquals(Arrays.asList("node/1", "node/2"), rows("chain", aBody, false, E));
    }

    @Test
    void constantIriMatchesOnlyTermMapsThatCanGiveIt() throws Exception {
        // Only the department template can produce dept/1, so the only match is emp/1 ex:dept
        // dept/1.
        assertEquals(Arrays.asList("emp/1 dept"), rows("g", bgp(new ScanNode(variable(E), variable(C), iri("dept/1"))), false, E, C));
        // ex:salary comes from a column of literals, which can never equal an IRI, so there is no
        // answer.
        assertEquals(Collections.emptyList(), rows("g", bgp(scan(variable(E), "salary", iri("emp/1"))), false, E));
    }

    @Test
    void pathWhoseStepCannotFollowItself() throws Exception {
        PlanNode aBody = new PropertyPathPlanNode(bgp(scan(iri("emp/1"), "dept", variable(D))), iri("emp/1"), variable(D), 1);
        // dept/1 has no ex:dept triple of its own, so the path ends after a single step.
        assertEquals(Arrays.asList("dept/1"), rows("g", aBody, false, D));
    }

    @Test
    void templateIrisArePercentEncodedAndQueriedDecoded() throws Exception {
        host.registry.add("units", host.options(), "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix ex: <http://example.com/> .\n" +
            "<#Unit> rr:logicalTable [ rr:tableName \"DEPT\" ] ; rr:subjectMap [ rr:template \"http://example.com/unit/{NAME}\" ] ;\n" +
            "  rr:predicateObjectMap [ rr:predicate ex:id ; rr:objectMap [ rr:column \"ID\" ] ] .\n", false);
        // The name R&D appears in the IRI percent-encoded as R%26D.
        assertEquals(Arrays.asList("unit/R%26D 2", "unit/Sales 1"), rows("units", bgp(scan(variable(E), "id", variable(D))), false, E, D));
        // Querying with the encoded IRI finds the row whose NAME is R&D, so the constant is
        // decoded before it is compared with the column.
        assertEquals(Arrays.asList("2"), rows("units", bgp(scan(iri("unit/R%26D"), "id", variable(D))), false, D));
    }

    @Test
    void joinOnTemplatesEndingInText() throws Exception {
        host.registry.add("hash", host.options(), HostFixture.MAPPINGS.replace("emp/{ID}\"", "emp/{ID}#me\""), false);
        PlanNode aBody = bgp(scan(variable(E), "name", variable(N)), scan(variable(E), "salary", variable(S)));
        // Both scans share a subject template ending in "#me", so the join on E must match whole
        // IRIs.
        assertEquals(Arrays.asList("emp/1#me Ann 100", "emp/2#me Bob 200"), rows("hash", aBody, false, E, N, S));
    }

    @Test
    void viewJoiningAComputedColumnToAnotherTable() throws Exception {
        host.registry.add("view", host.options(), "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix ex: <http://example.com/> .\n" +
            "<#Emp> rr:logicalTable [ rr:sqlQuery \"SELECT a.ID, d.NAME FROM (SELECT ID, ID + 1 AS NXT FROM EMP) a JOIN DEPT d ON a.NXT = d.ID\" ] ;\n" +
            "  rr:subjectMap [ rr:template \"http://example.com/emp/{ID}\" ] ; rr:predicateObjectMap [ rr:predicate ex:next ; rr:objectMap [ rr:column \"NAME\" ] ] .\n", false);
        // The view pairs emp 1 (NXT = 2) with dept 2, R&D; emp 2 and emp 3 give NXT 3 and 4, which
        // match no department.
        assertEquals(Arrays.asList("emp/1 R&D"), rows("view", bgp(scan(variable(E), "next", variable(N))), false, E, N));
    }

    @Test
    void timestampsKeepTheZeroesInsideTheirFraction() throws Exception {
        execute("CREATE TABLE STAMP(ID INT PRIMARY KEY, MADE TIMESTAMP(9))", "INSERT INTO STAMP VALUES (1, TIMESTAMP '2001-02-03 10:00:00.1002')");
        host.registry.add("stamp", host.options(), "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix ex: <http://example.com/> .\n" +
            "<#S> rr:logicalTable [ rr:tableName \"STAMP\" ] ; rr:subjectMap [ rr:template \"http://example.com/s/{ID}\" ] ;\n" +
            "  rr:predicateObjectMap [ rr:predicate ex:at ; rr:objectMap [ rr:column \"MADE\" ] ] .\n", false);
        // The fraction .1002 comes back unchanged, its inner zeros kept.
        assertEquals(Arrays.asList("2001-02-03T10:00:00.1002"), rows("stamp", bgp(scan(variable(E), "at", variable(D))), false, D));
    }

    @Test
    void joinOnPartOfACompositeForeignKeyKeepsTheParent() throws Exception {
        execute("CREATE TABLE PART(X INT, Y INT, PRIMARY KEY (X, Y))", "CREATE TABLE ITEM(ID INT PRIMARY KEY, A INT, B INT, FOREIGN KEY (A, B) REFERENCES PART(X, Y))",
                "INSERT INTO PART VALUES (1, 1)", "INSERT INTO ITEM VALUES (10, 1, 1), (11, 2, NULL)");
        // The foreign key covers (A, B), but the join condition uses only A against X.
        host.registry.add("fk", host.options(), "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix ex: <http://example.com/> .\n" +
            "<#Part> rr:logicalTable [ rr:tableName \"PART\" ] ; rr:subjectMap [ rr:template \"http://example.com/part/{X}\" ] .\n" +
            "<#Item> rr:logicalTable [ rr:tableName \"ITEM\" ] ; rr:subjectMap [ rr:template \"http://example.com/item/{ID}\" ] ;\n" +
            "  rr:predicateObjectMap [ rr:predicate ex:part ; rr:objectMap [ rr:parentTriplesMap <#Part> ; rr:joinCondition [ rr:child \"A\" ; rr:parent \"X\" ] ] ] .\n", false);
        // item 11 has no part 2: its key is only half given
        assertEquals(Arrays.asList("item/10 part/1"), rows("fk", bgp(scan(variable(E), "part", variable(D))), false, E, D));
    }

    @Test
    void departmentStaysWhenAnotherEmployeeMatchesItsName() throws Exception {
        // ?e ex:dept ?d . ?d ex:name ?n . ?c ex:name ?n: no employee is named like a department
        PlanNode aBody = bgp(scan(variable(E), "dept", variable(D)), scan(variable(D), "name", variable(N)), scan(variable(C), "name", variable(N)));
        // The only ?c sharing a department's name is that department itself, so C binds the same
        // IRI as D and each employee's row is kept.
        assertEquals(Arrays.asList("emp/1 dept/1", "emp/2 dept/2"), rows("g", aBody, false, E, C));
    }

    @Test
    void connectionsShareOneDriverLoader() {
        Supplier<ClassLoader> aLoader = () -> Thread.currentThread().getContextClassLoader();
        // Two calls with the same supplier give the identical object.
        assertSame(RuntimeDriverLoader.executeUnderClassLoader(aLoader), RuntimeDriverLoader.executeUnderClassLoader(aLoader));
    }

    @Test
    void mappingErrorsInViewsAndJoinConditionsAreReported() {
        Exception aView = assertThrows(IllegalArgumentException.class, () -> host.registry.add("bad", host.options(),
            HostFixture.MAPPINGS.replace("rr:tableName \"EMP\"", "rr:sqlQuery \"SELECT ID NAME FROM\""), false));
        // A malformed view query is reported together with its text.
        assertTrue(aView.getMessage().startsWith("Unable to parse R2RML view query [[SELECT ID NAME FROM]]"), aView.getMessage());
        Exception aJoin = assertThrows(IllegalArgumentException.class, () -> host.registry.add("bad", host.options(),
            HostFixture.MAPPINGS.replace("rr:child \"DEPT_ID\"", "rr:child \"DEPTNO\""), false));
        // An unknown child column is reported together with the fields actually available from
        // EMP.
        assertTrue(aJoin.getMessage().contains("Unknown field DEPTNO; input fields are: [ID, NAME, SALARY, DEPT_ID]"), aJoin.getMessage());
    }
}
