package it.pelsarex.inf.soundness.experiment;

import com.hp.hpl.jena.sparql.engine.binding.Binding;

import it.pelsarex.inf.completeness.CompletenessReasoner;
import it.pelsarex.inf.completeness.CompletenessStatement;
import it.pelsarex.inf.completeness.CompletenessTemplate;
import it.pelsarex.inf.completeness.ConstantMap;
import it.pelsarex.inf.completeness.SignatureFactory;
import it.pelsarex.inf.semweb.QueryToolkit;
import it.pelsarex.inf.semweb.QueryWithNegation;
import it.pelsarex.inf.soundness.SoundnessReasoner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Experiment where the following are measured separately:
// 1. Query evaluation
// 2. Optimized PMATCH (answer soundness), just the algorithm, with a timeout
// 3. Optimized PMATCH (pattern soundness)
// 4. NAIVE (pattern soundness)
public class SoundnessExperimentWithNaiveAndPMatchOnlyAnswerChecking {

	static int observationRepeats = 10; // number of repetitions for the all observations
	static boolean warmingUpFlag = true; // whether to execute a warming up step for all observations
	/**
	 * Case 4 falls through to the two-TP query generator below and differs only in how templates
	 * are generated. The default of 3 also gives two-TP queries.
	 */
	static int experimentCase = 3; // 1 == one TP queries, 2 == one TP in both BGPs, 4 == templates per triple pattern, 5 == three TPs queries, otherwise two TPs queries
	
	/**
	 * 300 seconds is five minutes per query and per repeat.
	 */
	final static int TIMEOUTTIME = 300; // timeout time (in seconds) for the PMATCHES to finish answer soundness checking

	static String tdbDir = "tdb-PREPROCESSED-wikidata-simple-statements-20160201"; // assume out of the box
	static String queriesFile = "queries-two.txt"; // default setting
	
	public static void main(String[] args) {
		// check to see if assumption of out of the box is correct, if not, do something different
		if (!Files.isDirectory(Paths.get(tdbDir))) {
			// The fallback path is used without checking whether it exists.
			tdbDir = "C:\\Users\\user\\Documents\\Datasets\\tdb-PREPROCESSED-wikidata-simple-statements-20160201"; // change dir
		}
		
		int startFrom = 0;
		if (args.length > 0){
			// if parameters were given, read them
			observationRepeats = Integer.parseInt(args[0]);
			// When any argument is given, all five must be present. A second argument of 0
			// disables warming up, and any other integer keeps it on.
			if (Integer.parseInt(args[1]) == 0) {
				warmingUpFlag = false;
			}
			experimentCase = Integer.parseInt(args[2]);
			queriesFile = args[3];
			startFrom = Integer.parseInt(args[4]);
		}
				
		Date date = new Date();
		System.out.println("Start: " + date.toString());
		System.out.println("##### OBSERVATION REPEAT(S): " + observationRepeats);
		System.out.println("##### WITH WARMING UP: " + warmingUpFlag);
		System.out.println("##### EXPERIMENT CASE: " + experimentCase);
		System.out.println("##### QUERIES FILENAME: " + queriesFile);
		System.out.println("##### TIMEOUT: " + TIMEOUTTIME);
		
		// read queries from file and create queries with negation according to the experiment case
		List<QueryWithNegation> queriesWithNegation;
		if (experimentCase == 1) {
			queriesWithNegation = QueryToolkit.genQueriesWithNegationOneTP(QueryToolkit.readQueries(queriesFile));
		}
		else if (experimentCase == 2) {
			queriesWithNegation = QueryToolkit.genQueriesWithNegationOneTPOneTP(QueryToolkit.readQueries(queriesFile));
		}
		else if (experimentCase == 5) {
			queriesWithNegation = QueryToolkit.genQueriesWithNegationThreeTPs(QueryToolkit.readQueries(queriesFile));
		}
		else {
			queriesWithNegation = QueryToolkit.genQueriesWithNegationTwoTPs(QueryToolkit.readQueries(queriesFile));
		}
		System.out.println("##### QUERIES:\n" + queriesWithNegation + "\n");
		
		// prepare observations
		List<Observation> observations = new ArrayList<>();
		for (QueryWithNegation queryWithNegation : queriesWithNegation) {
			observations.add(new Observation(queryWithNegation.toString(), queryWithNegation.getLength()));
		}			
		CompletenessReasoner reasoner = new CompletenessReasoner(tdbDir);
		
		// warming up step for query evaluations
		if (warmingUpFlag) {
			System.out.println("##### WARMING UP FOR QUERY EVALUATIONS:");
			for (QueryWithNegation queryWithNegation : queriesWithNegation) {
				System.out.println("Evaluating:\n" + queryWithNegation);
				// Three untimed evaluations per query; their results are discarded.
				reasoner.evalSELECT(queryWithNegation.getQuery()); // to warm up
				reasoner.evalSELECT(queryWithNegation.getQuery()); // to warm up
				reasoner.evalSELECT(queryWithNegation.getQuery()); // to warm up
			}
		}
				
		/////////////////////////// 
		// QUERY EVALUATION
		/////////////////////////// 
		System.out.println("##### QUERY EVALUATIONS:");
		// Each timed evaluation gets its own freshly opened reasoner, and only evalSELECT is
		// inside the timed span. The reasoner is reopened after the loop because the last one is
		// closed.
		reasoner.close();
		for (int i = 0; i < observationRepeats; i++) {
			for (int j = 0; j < queriesWithNegation.size(); j++) {
				QueryWithNegation queryWithNegation = queriesWithNegation.get(j);
				System.out.println(queryWithNegation);
				reasoner = new CompletenessReasoner(tdbDir);
				long startTime = System.nanoTime();
				List<Binding> queryEvalResults = reasoner.evalSELECT(queryWithNegation.getQuery());
				long endTime = System.nanoTime();
				long elapsedTime = endTime - startTime;
				
				int queryResultsSize = queryEvalResults.size(); 
				System.out.println(queryResultsSize + " results, with elapsed time: " + elapsedTime);
				
				// Observations were created in the same order as queriesWithNegation, so index j
				// refers to the same query in both lists.
				observations.get(j).getQueryEvaluations().add(elapsedTime);
				// This is overwritten on every repeat, so the last repeat's count is kept.
				observations.get(j).setQueryResultsSize(queryResultsSize);
				reasoner.close();
			}
			System.out.println("---");
		}
		reasoner = new CompletenessReasoner(tdbDir);
		System.out.println();
		
		/////////////////////////// 
		// ANSWER SOUNDNESS CHECKING
		///////////////////////////
		
		// Generate Completeness Templates for answer soundness
		System.out.println("##### GENERATING COMPLETENESS TEMPLATES:");
		List<CompletenessTemplate> answerSoundnessTemplates;
		if (experimentCase == 4) {
			answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(queriesWithNegation);
		}
		else {
			answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundness(queriesWithNegation);
		}
		System.out.println("\n##### GENERATED COMPLETENESS TEMPLATES: " + answerSoundnessTemplates.size() + "\n");
		answerSoundnessTemplates = CompletenessTemplate.removeRedundancies(answerSoundnessTemplates); // remove most redundancies
		System.out.println("##### NON-REDUNDANT TEMPLATES: " + answerSoundnessTemplates.size() + "\n");
		// This map is used only by the warm-up calls. The timed PMATCH runs use
		// templateMapForPMatch, which is built from the unfolded individual statements.
		HashMap<String, List<CompletenessTemplate>> templateMap = SignatureFactory.getSignatureMapForTemplates(answerSoundnessTemplates);
		
		// Generate Completeness Statements by unfolding the templates
		List<CompletenessStatement> instantiatedStatements = new ArrayList<CompletenessStatement>();
		for (CompletenessTemplate template : answerSoundnessTemplates) {
			List<CompletenessStatement> statementsOfTemplate = template.unfold();
			instantiatedStatements.addAll(statementsOfTemplate);
		}
		answerSoundnessTemplates = new ArrayList<CompletenessTemplate>(); // clear
		// Template Map used as input for PMATCH for answer soundness checking
		HashMap<String, List<CompletenessTemplate>> templateMapForPMatch = SignatureFactory.getSignatureMapForTemplates(SoundnessReasoner.transformIndividualStatementsToIndividualTemplates(instantiatedStatements));
				
		// warm up step for the following algorithms: 1. optimized PMATCHES (for answer soundness checking)
		if (warmingUpFlag) {
			System.out.println("##### WARMING UP ANSWER SOUNDNESS:\n");
			reasoner.close();
			for (QueryWithNegation queryWithNegation : queriesWithNegation) {
				reasoner = new CompletenessReasoner(tdbDir);
				System.out.println("Checking answer soundness of:\n" + queryWithNegation);
				SoundnessReasoner.getSoundAnswersOptimized(queryWithNegation.posPart, queryWithNegation.negParts, templateMap, reasoner);
				SoundnessReasoner.getSoundAnswersOptimized(queryWithNegation.posPart, queryWithNegation.negParts, templateMap, reasoner);
				SoundnessReasoner.getSoundAnswersOptimized(queryWithNegation.posPart, queryWithNegation.negParts, templateMap, reasoner);
				reasoner.close();
			}
			reasoner = new CompletenessReasoner(tdbDir);
		}
		
		System.out.println("##### ANSWER SOUNDNESS CHECKING:");
		reasoner.close();
		for (int i = 0; i < observationRepeats; i++) {
			// These lists are reset on each repeat, so each printout covers one repeat only.
			List<String> pmatchCheckTimes = new ArrayList<String>(); // list storing timings, for printing everything together
			List<String> naiveCheckTimes = new ArrayList<String>(); 
			List<String> numOfAnswers = new ArrayList<String>();
			for (int j = 0; j < queriesWithNegation.size(); j++) {
				QueryWithNegation queryWithNegation = queriesWithNegation.get(j);
				reasoner = new CompletenessReasoner(tdbDir);
				// Query Eval time
				long queryEvalStartTime = System.nanoTime();
				List<Binding> answersToCheck = reasoner.evalSELECT(queryWithNegation.getQuery());
				long queryEvalEndTime = System.nanoTime();
				long queryEvalElapsedTime = queryEvalEndTime - queryEvalStartTime;
				
				// The count is recorded for every query, including those below startFrom.
				numOfAnswers.add(new Integer(answersToCheck.size()).toString());
				System.out.println("Nums so far: " + numOfAnswers);
				
				// possibility of continuing from last time
				// Queries before startFrom are still evaluated, and their answer counts are
				// recorded, but their PMATCH check is skipped so an interrupted run can resume.
				if (j >= startFrom) {
					System.out.println(j + " ID, RESULTS: " + answersToCheck.size());
					
					// PMATCHES starts here ===========================================
					// Run each query with TIMEOUT!
					Runnable stuffToDoPMatch = new MyThreadPMatch(answersToCheck, queryWithNegation, templateMapForPMatch, reasoner);
					ExecutorService executorPMatch = Executors.newSingleThreadExecutor();
					Future futurePMatch = executorPMatch.submit(stuffToDoPMatch);
			        // shutdown only stops new submissions, so the single submitted check still
			        // runs to completion unless it is interrupted below.
			        executorPMatch.shutdown(); // This does not cancel the already-scheduled task.
			        try { 
			        	// The clock starts after submit, so the time measured is the wait on get,
			        	// capped at TIMEOUTTIME seconds.
			        	long answerSoundnessCheckStartTime = System.nanoTime();
			        	futurePMatch.get(TIMEOUTTIME, TimeUnit.SECONDS);
						long answerSoundnessCheckEndTime = System.nanoTime();
		    			long answerSoundnessCheckElapsedTime = answerSoundnessCheckEndTime - answerSoundnessCheckStartTime;
		    			System.out.println("# (PMatch ONLY) Answer Soundness Check time: " + answerSoundnessCheckElapsedTime);
		    			pmatchCheckTimes.add(new Long(answerSoundnessCheckElapsedTime).toString());
		    			System.out.println("PMATCH Times so far: " + pmatchCheckTimes);
			        } catch (InterruptedException | ExecutionException e) {
			        	// an exception happened!
			        	System.out.println("# (PMATCH) Answer Soundness Check time: ERROR! " + e);
			        	pmatchCheckTimes.add("ERROR");
		    			System.out.println("PMATCH Times so far: " + pmatchCheckTimes);
			        } catch (TimeoutException te) { 
			        	// did not terminate in time
			        	System.out.println("# (PMATCH) Answer Soundness Check time: TIMEOUT!");
			        	pmatchCheckTimes.add("TIMEOUT");
		    			System.out.println("PMATCH Times so far: " + pmatchCheckTimes);
			        } 		
			        // After a timeout the task may still be running; shutdownNow interrupts the
			        // worker thread, and whether the check stops then depends on how it responds
			        // to interruption.
			        if (!executorPMatch.isTerminated()) {
			        	executorPMatch.shutdownNow();
			        }
				// PMATCHES ends here ===========================================
				}
		        
				reasoner.close();
			}
			System.out.println("---");
		}
		reasoner = new CompletenessReasoner(tdbDir);
		System.out.println();
		
		/////////////////////////// 
		// PATTERN SOUNDNESS CHECKING
		///////////////////////////
		
		// clear
		instantiatedStatements = new ArrayList<CompletenessStatement>(); 
		templateMap = new HashMap<String, List<CompletenessTemplate>>();
		
		// Generate Completeness Templates (for both answer and pattern soundness together)
		System.out.println("##### GENERATING COMPLETENESS STATEMENTS:");
		List<CompletenessTemplate> patternSoundnessTemplates = new ArrayList<CompletenessTemplate>();
		if (experimentCase == 4) {
			// The answer soundness templates are generated again here because the list was emptied
			// after unfolding. Pattern soundness therefore covers both kinds of templates.
			answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(queriesWithNegation);
		}
		else {
			answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundness(queriesWithNegation);
		}
		answerSoundnessTemplates = CompletenessTemplate.removeRedundancies(answerSoundnessTemplates); // remove most redundancies
		patternSoundnessTemplates.addAll(answerSoundnessTemplates); // add the answer soundness templates to the pattern soundness ones
		patternSoundnessTemplates.addAll(reasoner.genCompletenessTemplatesForPatternSoundness(queriesWithNegation));
		
		// Generate Completeness Statements by unfolding the templates
		// Completeness Statements for Optimized Algorithms (NAIVE and PMATCH for pattern soundness checking)
		List<CompletenessStatement> statements = new ArrayList<CompletenessStatement>();
		for (CompletenessTemplate template : patternSoundnessTemplates) {
			List<CompletenessStatement> statementsOfTemplate = template.unfold();
			statements.addAll(statementsOfTemplate);
		}
		patternSoundnessTemplates = new ArrayList<CompletenessTemplate>(); // clear
		System.out.println("\n##### GENERATED COMPLETENESS STATEMENTS FOR PATTERN SOUNDNESS: " + statements.size() + "\n");
		// The optimized check uses this map, while the naive check below receives the raw
		// statements list.
		ConstantMap constantMap = new ConstantMap(statements);
		
		// warm up step for the following algorithms: 1. optimized PMATCHES (for pattern soundness checking)
		if (warmingUpFlag) {
			System.out.println("##### WARMING UP PATTERN SOUNDNESS:\n");
			reasoner.close();
			for (QueryWithNegation queryWithNegation : queriesWithNegation) {
				reasoner = new CompletenessReasoner(tdbDir);
				System.out.println("Checking pattern soundness of:\n" + queryWithNegation);
				SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts, constantMap, reasoner);
				SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts, constantMap, reasoner);
				SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts, constantMap, reasoner);
				reasoner.close();
			}
			reasoner = new CompletenessReasoner(tdbDir);
		}

		System.out.println("##### PATTERN SOUNDNESS CHECKING:");
		reasoner.close();
		for (int i = 0; i < observationRepeats; i++) {
			for (int j = 0; j < queriesWithNegation.size(); j++) {
				QueryWithNegation queryWithNegation = queriesWithNegation.get(j);
				reasoner = new CompletenessReasoner(tdbDir);
				long startTime = System.nanoTime();
				boolean isSound = SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts, constantMap, reasoner);
				long endTime = System.nanoTime();
				long elapsedTime = endTime - startTime;
				
				System.out.println("#Sound graph pattern: " + isSound + ", with time elapsed " + elapsedTime);
				// The stored soundness flag comes from the optimized check. The naive result is
				// printed but not stored.
				observations.get(j).setPatternSoundnessFlag(isSound);
				observations.get(j).getPatternSoundnessChecks().add(elapsedTime);
				
				// run naive algorithm as well
				startTime = System.nanoTime();
				isSound = SoundnessReasoner.checkSchemaSoundnessNaive(queryWithNegation.posPart, queryWithNegation.negParts, statements, reasoner);
				endTime = System.nanoTime();
				elapsedTime = endTime - startTime;
				
				System.out.println("# (NAIVE) Sound graph pattern: " + isSound + ", with time elapsed " + elapsedTime);
				observations.get(j).getPatternSoundnessChecksNaive().add(elapsedTime);
				
				reasoner.close();
			}
			System.out.println("---");
		}
		reasoner = new CompletenessReasoner(tdbDir);
		System.out.println();
		
		//////////////////
		// STATS
		//////////////////

		System.out.println("##### STATISTICS:");
		Observation.printAll(observations);
		
		date = new Date();
		System.out.println("Finish: " + date.toString());
		
		// This closes the reasoner opened after the pattern soundness loop.
		reasoner.close();
	}
	

}
