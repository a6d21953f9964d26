/*
 * Checks the completeness reasoner against a small TDB store built once from the shipped Wikidata
 * sample. The three checking methods must agree, templates must merge only on a two-way match,
 * signatures must index templates, and query files must be read as written. The store directory
 * and the reasoner are shared by all tests, so a test that adds data removes it again. Small
 * helpers build patterns and templates from short names: a leading ? marks a variable, and any
 * other name becomes a Wikidata entity URI.
 */
package it.pelsarex.inf.completeness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;

import it.pelsarex.inf.completeness.experiment.Main;
import it.pelsarex.inf.semweb.QueryToolkit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.riot.RDFDataMgr;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompletenessReasonerTest {

	static final String WD = "http://www.wikidata.org/entity/";

	@TempDir
	static Path dir;
	static CompletenessReasoner reasoner;

	@BeforeAll
	static void loadShippedData() {
		// The sync writes the loaded data to disk before a second handle, the reasoner, opens the
		// same directory.
		Dataset ds = TDBFactory.createDataset(dir.toString());
		RDFDataMgr.read(ds.getDefaultModel(), "src/main/resources/wikidata-simple-statements.ttl");
		TDB.sync(ds);
		reasoner = new CompletenessReasoner(dir.toString());
	}

	@AfterAll
	static void close() {
		reasoner.close();
	}

	static BasicPattern bgp(String... spo) {
		List<Triple> triples = new ArrayList<>();
		// Arguments are read three at a time as subject, predicate and object; a count that is not
		// a multiple of three runs past the end of the array.
		for (int i = 0; i < spo.length; i += 3) {
			triples.add(Triple.create(node(spo[i]), node(spo[i + 1]), node(spo[i + 2])));
		}
		return BasicPattern.wrap(triples);
	}

	static com.hp.hpl.jena.graph.Node node(String s) {
		return s.startsWith("?") ? Var.alloc(s.substring(1)) : NodeFactory.createURI(WD + s);
	}

	static CompletenessTemplate template(BasicPattern bgp, String... varValue) {
		BindingMap binding = BindingFactory.create();
		// Arguments are variable name and value pairs, all put into one binding, so the template's
		// set holds exactly one binding; with no pairs that binding is empty.
		for (int i = 0; i < varValue.length; i += 2) {
			binding.add(Var.alloc(varValue[i]), node(varValue[i + 1]));
		}
		return new CompletenessTemplate(bgp, new HashSet<>(Collections.singleton(binding)));
	}

	@Test
	void optimizedPartialMatchingOnlyAndNaiveChecksAgree() {
		List<Query> bases = QueryToolkit.readQueries("src/main/resources/queries.txt");
		List<BasicPattern> queries = new ArrayList<>();
		for (List<BasicPattern> experimentQueries : reasoner.generateExperimentQueries(bases)) {
			queries.addAll(experimentQueries);
		}
		List<CompletenessTemplate> templates = CompletenessTemplate.removeRedundancies(reasoner.genCompletenessTemplates(bases));
		HashMap<String, List<CompletenessTemplate>> templateMap = SignatureFactory.getSignatureMapForTemplates(templates);
		List<CompletenessStatement> statements = new ArrayList<>();
		for (CompletenessTemplate template : templates) {
			statements.addAll(template.unfold());
		}
		// The PMatch-only check gets one template per single statement, indexed in a map of its
		// own rather than in templateMap.
		HashMap<String, List<CompletenessTemplate>> templateMapForPMatch =
				SignatureFactory.getSignatureMapForTemplates(Main.transformIndividualStatementsToIndividualTemplates(statements));

		int complete = 0;
		for (BasicPattern query : queries) {
			boolean optimized = reasoner.checkCompletenessOptimized(query, templateMap);
			assertEquals(optimized, reasoner.checkCompletenessPMatchOnly(query, templateMapForPMatch), query.toString());
			assertEquals(optimized, reasoner.checkCompletenessNaive(query, statements), query.toString());
			// complete exactly when the statements hold the query itself
			assertEquals(optimized, statements.contains(new CompletenessStatement(query)), query.toString());
			complete += optimized ? 1 : 0;
		}
		// Nine experiment queries come from the shipped base queries; five of them are complete,
		// and unfolding the templates gives five statements.
		assertEquals(9, queries.size());
		assertEquals(5, complete);
		assertEquals(5, statements.size());
	}

	@Test
	void redundantTemplatesMergeOnlyWhenPseudoVariablesCorrespondBothWays() {
		CompletenessTemplate q1 = template(bgp("?x", "P31", "Q5", "?x", "P27", "?c"), "x", "Q1");
		CompletenessTemplate q2 = template(bgp("?y", "P31", "Q5", "?y", "P27", "?d"), "y", "Q2");
		// q1 and q2 differ only in variable names, so they merge into a single template holding
		// both bindings; the expected statements both use ?c, the variable name of q1.
		List<CompletenessTemplate> merged = CompletenessTemplate.removeRedundancies(new ArrayList<>(Arrays.asList(q1, q2)));
		assertEquals(1, merged.size());
		assertEquals(new HashSet<>(Arrays.asList(
				new CompletenessStatement(bgp("Q1", "P31", "Q5", "Q1", "P27", "?c")),
				new CompletenessStatement(bgp("Q2", "P31", "Q5", "Q2", "P27", "?c")))),
				new HashSet<>(merged.get(0).unfold()));

		// {?x, ?c} maps onto {?x} one way only
		CompletenessTemplate q4 = template(bgp("?x", "P31", "Q5", "?x", "P27", "?c"), "x", "Q4", "c", "Q38");
		// Because the pseudo-variables of q4 and q1 do not correspond in both directions,
		// unification fails in either order, and removeRedundancies keeps both templates.
		assertNull(CompletenessTemplate.unifyTemplates(q4, q1));
		assertNull(CompletenessTemplate.unifyTemplates(q1, q4));
		assertEquals(2, CompletenessTemplate.removeRedundancies(new ArrayList<>(Arrays.asList(q4, q1))).size());
	}

	@Test
	void templateWithoutBindingsHasNoPseudoVariablesAndStillPrintsHashesAndCompares() {
		CompletenessTemplate empty = new CompletenessTemplate(bgp("?x", "P31", "Q5"), new HashSet<BindingMap>());
		assertTrue(empty.getPseudoVars().isEmpty());
		assertTrue(empty.toString().endsWith("[]"));
		// A template with no bindings equals, and hashes like, one built by template() with no
		// pairs, whose set holds a single empty binding; otherwise the two sets would differ.
		assertEquals(new HashSet<>(Arrays.asList(empty)), new HashSet<>(Arrays.asList(template(bgp("?x", "P31", "Q5")))));
	}

	@Test
	void perTriplePatternTemplatesForANegativePartOfOneTriplePattern() {
		// ?x P31 Q5 with NOT EXISTS { ?x P27 ?c }: only Q7 has no country
		Query query = QueryFactory.create("SELECT * WHERE { ?x <" + WD + "P31> <" + WD + "Q5> . ?x <" + WD + "P27> ?c }");
		List<CompletenessTemplate> templates = reasoner.genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(QueryToolkit.genQueriesWithNegationOneTP(query));
		// A single template comes back for the negated triple pattern, and unfolding it gives the
		// one statement for Q7.
		assertEquals(1, templates.size());
		assertEquals(Collections.singletonList(new CompletenessStatement(bgp("Q7", "P27", "?c"))), templates.get(0).unfold());
	}

	@Test
	void signaturesIndexTemplatesAndPartialMatchSkipsCheckedOnes() {
		CompletenessTemplate t = template(bgp("?x", "P31", "Q5", "?x", "P27", "?c"), "x", "Q1");
		HashMap<String, List<CompletenessTemplate>> map = SignatureFactory.getSignatureMapForTemplates(Arrays.asList(t));
		// In a signature a variable becomes ?VAR and a constant keeps its full URI, joined by ->;
		// one key is made per triple pattern.
		assertEquals(new HashSet<>(Arrays.asList("?VAR->" + WD + "P31->" + WD + "Q5", "?VAR->" + WD + "P27->?VAR")), map.keySet());

		BasicPattern query = bgp("Q3", "P31", "Q5", "Q3", "P27", "?c");
		Set<String> generalized = SignatureFactory.getSignatureWithGeneralization(query.getList());
		// The ground two-pattern query expands to six signatures once its constants may also be
		// generalized.
		assertEquals(6, generalized.size());
		// With no signature marked as checked, partial matching finds t through the map; passing
		// all six generalized signatures as already checked leaves nothing to match.
		assertEquals(Collections.singleton(t), reasoner.partialMatch(query, new HashSet<String>(), map));
		assertTrue(reasoner.partialMatch(query, generalized, map).isEmpty());
	}

	@Test
	void readsQueriesSeparatedByHashesWithThePrefixesAdded(@TempDir Path tmp) throws Exception {
		Path file = tmp.resolve("q.txt");
		// Queries are split on the line of hashes; the wd: prefix is not declared in the text, so
		// readQueries has to add it.
		Files.write(file, "SELECT * WHERE { ?x wd:P31 wd:Q5 . ?x wd:P27 ?c }\n##########\nSELECT * WHERE { ?c wd:P30 wd:Q46 }\n".getBytes("UTF-8"));
		List<Query> queries = QueryToolkit.readQueries(file.toString());
		assertEquals(2, queries.size());
		assertEquals(bgp("?x", "P31", "Q5", "?x", "P27", "?c").toString(), QueryToolkit.body(queries.get(0)).toString());

		// A missing file gives an empty list rather than an error, while a trailing separator
		// leaves an empty query text that fails to parse.
		assertTrue(QueryToolkit.readQueries(tmp.resolve("missing.txt").toString()).isEmpty());
		Files.write(file, "SELECT * WHERE { ?c wd:P30 wd:Q46 }\n##########\n".getBytes("UTF-8"));
		assertThrows(QueryParseException.class, () -> QueryToolkit.readQueries(file.toString()));
	}

	@Test
	void groundQueryOnATaggedLiteralInTheDataIsComplete() {
		Model label = ModelFactory.createDefaultModel();
		label.add(label.createResource(WD + "Q38"), label.createProperty(WD + "P1448"), "Italia", "it");
		// The literal carries a language tag; the finally block takes it out again, because the
		// store is shared with the other tests.
		reasoner.addToGraph(label);
		try {
			BasicPattern query = BasicPattern.wrap(Collections.singletonList(label.listStatements().next().asTriple()));
			// Even with an empty template map the check gives true, since the ground triple is
			// present in the data.
			assertTrue(reasoner.checkCompletenessOptimized(query, new HashMap<String, List<CompletenessTemplate>>()));
		} finally {
			reasoner.removeFromGraph(label);
		}
	}
}
