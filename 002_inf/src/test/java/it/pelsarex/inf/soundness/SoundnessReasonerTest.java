/*
 * Tests the soundness reasoner over a TDB store that is loaded once from a shipped resource into a
 * JUnit temporary directory. All tests share the static reasoner, which is closed after the class
 * has run. The tests read queries from resources, derive queries with negation of several shapes,
 * and check the answer counts. They also check that the naive, optimized and partial-matching
 * checks agree, and that a partial-matching run stopped after its time-out leaves the store's size
 * unchanged.
 */
package it.pelsarex.inf.soundness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;

import it.pelsarex.inf.completeness.CompletenessReasoner;
import it.pelsarex.inf.completeness.CompletenessStatement;
import it.pelsarex.inf.completeness.CompletenessTemplate;
import it.pelsarex.inf.completeness.SignatureFactory;
import it.pelsarex.inf.semweb.QueryToolkit;
import it.pelsarex.inf.semweb.QueryWithNegation;
import it.pelsarex.inf.soundness.experiment.MyThreadPMatch;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.jena.riot.RDFDataMgr;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundnessReasonerTest {

	/**
	 * Shared by all tests; it holds the copied resources and the TDB directory.
	 */
	@TempDir
	static Path dir;
	static CompletenessReasoner reasoner;

	/** A file shipped with 003_inf, copied out of its jar. */
	static String shipped(String name) throws Exception {
		// REPLACE_EXISTING lets several tests copy the same resource again.
		Path file = dir.resolve(name);
		// The leading slash resolves the name from the classpath root.
		try (InputStream in = SoundnessReasonerTest.class.getResourceAsStream("/" + name)) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
		return file.toString();
	}

	@BeforeAll
	static void loadShippedData() throws Exception {
		Dataset ds = TDBFactory.createDataset(dir.resolve("tdb").toString());
		RDFDataMgr.read(ds.getDefaultModel(), shipped("wikidata-simple-statements.ttl"));
		// The sync flushes the loaded triples to disk before the reasoner opens the same
		// directory.
		TDB.sync(ds);
		reasoner = new CompletenessReasoner(dir.resolve("tdb").toString());
	}

	@AfterAll
	static void close() {
		reasoner.close();
	}

	static int answers(List<QueryWithNegation> queries) {
		// Each generator is expected to produce exactly one query here, and the result is the
		// number of rows it returns.
		assertEquals(1, queries.size());
		return reasoner.evalSELECT(queries.get(0).getQuery()).size();
	}

	@Test
	void negatesTheLastOneTwoOrThreeTriplePatterns() throws Exception {
		// people not citizens of a European country: ?x P31 Q5 . ?x P27 ?c . ?c P30 Q46
		Query query = QueryToolkit.readQueries(shipped("queries-two.txt")).get(0);

		// Of the three triple patterns, the last is negated, which leaves two positive patterns
		// and one negated part of size 1.
		QueryWithNegation one = QueryToolkit.genQueriesWithNegationOneTP(query).get(0);
		assertEquals(2, one.posPart.size());
		assertEquals(Collections.singletonList(1), sizes(one.negParts));
		assertEquals(3, answers(QueryToolkit.genQueriesWithNegationOneTP(query)));

		// The last two patterns become two separate negated parts of one pattern each, leaving one
		// positive pattern.
		QueryWithNegation oneOne = QueryToolkit.genQueriesWithNegationOneTPOneTP(query).get(0);
		assertEquals(1, oneOne.posPart.size());
		assertEquals(List.of(1, 1), sizes(oneOne.negParts));
		// ?c is unbound in the second negated part, which every data triple on P30 then matches
		assertEquals(0, answers(QueryToolkit.genQueriesWithNegationOneTPOneTP(query)));

		// The last two patterns form one negated part of size 2.
		QueryWithNegation two = QueryToolkit.genQueriesWithNegationTwoTPs(query).get(0);
		assertEquals(1, two.posPart.size());
		assertEquals(Collections.singletonList(2), sizes(two.negParts));
		assertEquals(4, answers(QueryToolkit.genQueriesWithNegationTwoTPs(query)));

		QueryWithNegation three = QueryToolkit.genQueriesWithNegationThreeTPs(query).get(0);
		assertEquals(0, three.posPart.size());
		assertEquals(Collections.singletonList(3), sizes(three.negParts));
		// With no positive pattern, the length of 3 counts the negated patterns.
		assertEquals(3, three.getLength());
	}

	/**
	 * Returns the size of each negated part, in order.
	 */
	static List<Integer> sizes(List<BasicPattern> parts) {
		List<Integer> sizes = new ArrayList<>();
		for (BasicPattern part : parts) {
			sizes.add(part.size());
		}
		return sizes;
	}

	@Test
	void naiveOptimizedAndPartialMatchingOnlyAgreeOnSoundAnswers() throws Exception {
		// the defaults of the two experiments; a quarter of the answers (4, 6; 5, 3), rounded up,
		// is bound in the templates, and in the last query that one country has two citizens
		assertEquals(List.of(1, 2), soundCounts(QueryToolkit.genQueriesWithNegationTwoTPs(QueryToolkit.readQueries(shipped("queries-two.txt")))));
		assertEquals(List.of(2, 2), soundCounts(QueryToolkit.genQueriesWithNegationOneTP(QueryToolkit.readQueries(shipped("test-queries.txt")))));
	}

	/** Sound answers of each query, by the three checks, on templates made as the experiments make them. */
	static List<Integer> soundCounts(List<QueryWithNegation> queries) {
		// The templates for all queries are deduplicated. The signature map feeds the optimized
		// check, their unfolded statements feed the naive check, and each statement turned into
		// its own template feeds partial matching.
		List<CompletenessTemplate> templates = CompletenessTemplate.removeRedundancies(reasoner.genCompletenessTemplatesForAnswerSoundness(queries));
		HashMap<String, List<CompletenessTemplate>> templateMap = SignatureFactory.getSignatureMapForTemplates(templates);
		List<CompletenessStatement> statements = new ArrayList<>();
		for (CompletenessTemplate template : templates) {
			statements.addAll(template.unfold());
		}
		HashMap<String, List<CompletenessTemplate>> templateMapForPMatch = SignatureFactory.getSignatureMapForTemplates(
				SoundnessReasoner.transformIndividualStatementsToIndividualTemplates(statements));

		List<Integer> soundCounts = new ArrayList<>();
		for (QueryWithNegation query : queries) {
			List<Binding> answers = reasoner.evalSELECT(query.getQuery());
			List<Binding> naive = SoundnessReasoner.getSoundAnswersNaiveFromBindings(answers, query.negParts, statements, reasoner);
			// List equality is ordered, so each check must return the same answers in the same
			// order as the naive one.
			assertEquals(naive, SoundnessReasoner.getSoundAnswersOptimizedFromBindings(answers, query.negParts, templateMap, reasoner));
			assertEquals(naive, SoundnessReasoner.getSoundAnswersPMatchOnlyFromBindings(answers, query.negParts, templateMapForPMatch, reasoner));
			// This variant evaluates the positive part itself instead of taking the evaluated
			// answers.
			assertEquals(naive, SoundnessReasoner.getSoundAnswersOptimized(query.posPart, query.negParts, templateMap, reasoner));
			soundCounts.add(naive.size());
		}
		return soundCounts;
	}

	@Test
	void aPartialMatchingRunPastItsTimeOutEndsAndLeavesTheStoreAsItWas() throws Exception {
		QueryWithNegation query = QueryToolkit.genQueriesWithNegationOneTP(QueryToolkit.readQueries(shipped("test-queries.txt"))).get(0);
		// Only the first template, unfolded, supplies the statements for partial matching.
		List<CompletenessTemplate> templates = reasoner.genCompletenessTemplatesForAnswerSoundness(query);
		List<CompletenessStatement> statements = new ArrayList<>(templates.get(0).unfold());
		HashMap<String, List<CompletenessTemplate>> templateMapForPMatch = SignatureFactory.getSignatureMapForTemplates(
				SoundnessReasoner.transformIndividualStatementsToIndividualTemplates(statements));
		List<Binding> answers = new ArrayList<>();
		// Three hundred copies of the same answers make the check last far longer than the 10 ms
		// wait.
		for (int i = 0; i < 300; i++) {
			answers.addAll(reasoner.evalSELECT(query.getQuery()));
		}
		// The size before the run, compared once the worker has ended.
		long triples = reasoner.getDataset().getDefaultModel().size();

		// as the experiment runs it, with a time-out far shorter than the check
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> future = executor.submit(new MyThreadPMatch(answers, query, templateMapForPMatch, reasoner));
		// shutdown refuses new tasks but lets the submitted one keep running.
		executor.shutdown();
		assertThrows(TimeoutException.class, () -> future.get(10, TimeUnit.MILLISECONDS));
		// shutdownNow interrupts the worker, and the assertion below requires it to end within 120
		// seconds.
		executor.shutdownNow();

		assertTrue(executor.awaitTermination(120, TimeUnit.SECONDS));
		// The size must be unchanged, so the stopped check left no triple added or removed in the
		// default model.
		assertEquals(triples, reasoner.getDataset().getDefaultModel().size());
	}
}
