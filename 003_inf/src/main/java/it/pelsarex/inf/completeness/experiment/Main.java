/*
 * Runs the completeness-checking timing experiment from the command line. It opens a
 * CompletenessReasoner on a TDB directory, expands the seed queries from the queries file into
 * experiment BGPs, and builds non-redundant templates indexed by signature. After an optional
 * warm-up it times query evaluation and optimized completeness checks for every BGP over a number
 * of repeats, recording the times in one CompletenessObservation per BGP. It then unfolds the
 * templates into statements, prints averages and per-length groups, and times
 * partial-matching-only and naive checks on a per-length sample. Reasoners are closed and reopened
 * around the measured runs, so only one is open at a time.
 */
package it.pelsarex.inf.completeness.experiment;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;

import it.pelsarex.inf.completeness.CompletenessReasoner;
import it.pelsarex.inf.completeness.CompletenessStatement;
import it.pelsarex.inf.completeness.CompletenessTemplate;
import it.pelsarex.inf.completeness.SignatureFactory;
import it.pelsarex.inf.semweb.QueryToolkit;

import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Main {
	public static void main(String[] args) {
		
		String tdbDir = "tdb-PREPROCESSED-wikidata-simple-statements-20160201";
		// Falls back to an absolute dataset path when the relative directory does not exist in the
		// working directory.
		if(!Files.isDirectory(Paths.get(tdbDir))) {
			tdbDir = "C:\\Users\\user\\Documents\\Datasets\\tdb-PREPROCESSED-wikidata-simple-statements-20160201";
		}
		
		int observationRepeats = 10; // number of times to observe each query; the final time is the median of all runs
		boolean warmingUpFlag = true;
		String queriesFile = "queries.txt";
		// When any argument is given, all three are read: the repeat count, the warm-up switch (0
		// disables it) and the queries file. Fewer than three arguments throws
		// ArrayIndexOutOfBoundsException, and a non-numeric count or switch throws
		// NumberFormatException.
		if(args.length > 0) {
			observationRepeats = Integer.parseInt(args[0]);
			if(Integer.parseInt(args[1]) == 0) {
				warmingUpFlag = false;
			}
			queriesFile = args[2];
		}
		
		Date date = new Date();
		System.out.println("##### STARTING TIME: " + date.toString());
		
		System.out.println("##### OBSERVATION REPEAT(S): " + observationRepeats);
		System.out.println("##### WITH WARMING UP: " + warmingUpFlag);
		System.out.println("##### QUERIES FILENAME: " + queriesFile);
		
		CompletenessReasoner reasoner = new CompletenessReasoner(tdbDir);

		List<Query> bases = QueryToolkit.readQueries(queriesFile);
		List<List<BasicPattern>> experimentQueriesList = reasoner.generateExperimentQueries(bases); // list of lists of queries, one list for each seed query 
		List<BasicPattern> allExperimentQueries = new ArrayList<BasicPattern>();
		for(List<BasicPattern> experimentQueries: experimentQueriesList) {
			allExperimentQueries.addAll(experimentQueries);
		}
		System.out.println("Generating " + allExperimentQueries.size() + " queries.");
		System.out.println("####################");
		// Only the flattened list is used from here on, so the nested lists are dropped.
		experimentQueriesList = new ArrayList<List<BasicPattern>>();		
		List<CompletenessObservation> observations = new ArrayList<CompletenessObservation>();
		// observations is index-aligned with allExperimentQueries, and the measuring loop relies
		// on index j meaning the same query in both lists.
		for(BasicPattern bgp: allExperimentQueries) {
			observations.add(new CompletenessObservation(bgp, bgp.size()));
		}
		List<CompletenessTemplate> templates = reasoner.genCompletenessTemplates(bases);
		System.out.println("Generating " + templates.size() + " templates.");
		templates = CompletenessTemplate.removeRedundancies(templates);
		System.out.println("Generating non-redundant " + templates.size() + " templates.");
		// Built once here and passed to every optimized check, in the warm-up and in the real runs
		// alike.
		HashMap<String, List<CompletenessTemplate>> templateMap = SignatureFactory.getSignatureMapForTemplates(templates);
		
		if(warmingUpFlag) {
			
			// warm up the reasoner
			
			reasoner.close();
			System.out.println("##### WARMING UP FOR QEVAL AND COMPLETENESS CHECKING:");
			for(BasicPattern bgp: allExperimentQueries) {
				// before each warming up, reset the reasoner
				reasoner = new CompletenessReasoner(tdbDir);
				System.out.println("Evaluating:\n" + bgp);
				// Three evaluations and two checks come before the single timed check, so the
				// printed time is for a repeated call on this reasoner.
				reasoner.evalSELECT(QueryToolkit.bgpToSelectQuery(bgp));
				reasoner.evalSELECT(QueryToolkit.bgpToSelectQuery(bgp));
				reasoner.evalSELECT(QueryToolkit.bgpToSelectQuery(bgp));
				reasoner.checkCompletenessOptimized(bgp, templateMap);
				reasoner.checkCompletenessOptimized(bgp, templateMap);
				
				long startTime = System.nanoTime();
				boolean isCompleteWarmup = reasoner.checkCompletenessOptimized(bgp, templateMap);
				long endTime = System.nanoTime();
				long elapsedTime = endTime - startTime;
				
				System.out.println("Complete? " +  isCompleteWarmup
						+ ", in " +  elapsedTime
						+ " ns" );
				reasoner.close();
			}
			
			// The last warm-up reasoner was closed, so a new one is opened, as on a run without
			// warm-up.
			reasoner = new CompletenessReasoner(tdbDir);
		}
		
		System.out.println("####################");
		
		// DO REAL OBSERVATIONS
		
		System.out.println("##### REAL OBSERVATIONS FOR QEVAL AND COMPLETENESS CHECKING:");
		// Each measurement opens its own reasoner, so the open one is closed first.
		reasoner.close();
		
		for(int i = 0; i < observationRepeats; i++) {
			for(int j = 0; j < allExperimentQueries.size(); j++) {
				// Prints progress as -repeat.query, with one output line per repeat.
				System.out.print("-" + i + "." + j);
				reasoner = new CompletenessReasoner(tdbDir);
				// The clock starts after the reasoner is opened, so opening time is not part of
				// the evaluation time.
				long startTime = System.nanoTime();
				
				/////////////////////
				// check completeness with all optimizations
				////////////////////
				
				// 1) Evaluation time + results
				List<Binding> queryEvalResults = reasoner.evalSELECT(QueryToolkit.bgpToSelectQuery(allExperimentQueries.get(j)));
				long endTime = System.nanoTime();
				long elapsedTime = endTime - startTime;
				// Each repeat appends one sample, so after the loop every observation holds
				// observationRepeats samples in each list, and toString and the reports use their
				// medians.
				observations.get(j).getQueryEvaluationsInCompletenessChecks().add(elapsedTime);
				// The result size and the completeness flag are overwritten on each repeat, so the
				// last run's values are kept.
				observations.get(j).setQueryResultsSize(queryEvalResults.size());
				
				
				// 2) Completeness checking time + result
				startTime = System.nanoTime();
				boolean isComplete = reasoner.checkCompletenessOptimized(allExperimentQueries.get(j), templateMap);
				endTime = System.nanoTime();
				elapsedTime = endTime - startTime; 
				observations.get(j).isComplete = isComplete;
				observations.get(j).getCompletenessChecks().add(elapsedTime);
				reasoner.close();
			}
			System.out.println("");
		}
		
		// This single reasoner serves every remaining check without being reopened.
		reasoner = new CompletenessReasoner(tdbDir);
		
		/////////////////////
		// Check completeness with other parameters
		//////////////////
		System.out.println("##############################");
		System.out.println("##############################");
		System.out.println("COMPLETENESS CHECKING WITH ALL OPTIMIZATIONS\n");
		
		List<CompletenessStatement> statements = new ArrayList<CompletenessStatement>();
		// Each template is unfolded once: templateMap lists a template under each of its signatures.
		for(CompletenessTemplate template: templates) {
				
				List<CompletenessStatement> statementsOfTemplate = template.unfold();
				statements.addAll(statementsOfTemplate);
		}
		templates = new ArrayList<CompletenessTemplate>(); // done with templates, can release the memory
		
		System.out.println("Number of statements: " + statements.size());
		// The average is taken in triple patterns; with no statements this prints NaN.
		long statementLengthTotal = 0;
		for(CompletenessStatement statement: statements) {
			statementLengthTotal += statement.getBGP().size();
		}
		System.out.println("AVG length of statements: " + (double) statementLengthTotal / statements.size() ); 
		
		templateMap = new HashMap<String, List<CompletenessTemplate>>();
		
		CompletenessObservation.printAverage(observations);
		CompletenessObservation.groupByLength(observations);
		
		
		//////////////////
		// Observe and print the effect of optimizations
		/////////////////
		HashMap<Integer, List<BasicPattern>> reducedQueryHashmap = CompletenessObservation.groupByLengthAndCheckCompletenessWithPMatchOnly(observations);
		
		// Warm up again
		
		HashMap<Integer, List<Double>> pmatchObservations = new HashMap<Integer, List<Double>>();		
		HashMap<Integer, List<Double>> noOptimizationObservations = new HashMap<Integer, List<Double>>();
		// Each unfolded statement becomes its own template with one empty binding, so the
		// partial-matching check runs over the same statements as the naive check, looked up by
		// signature.
		HashMap<String, List<CompletenessTemplate>> templateMapForPMatch = SignatureFactory.getSignatureMapForTemplates(transformIndividualStatementsToIndividualTemplates(statements));
		
		// Untimed pass over the sample that runs both checks once per pattern before the recorded
		// pass.
		for(int i: reducedQueryHashmap.keySet()) {
			for(BasicPattern queryBGP: reducedQueryHashmap.get(i)) {
				long startTime = System.nanoTime();
				reasoner.checkCompletenessPMatchOnly(queryBGP, templateMapForPMatch);
				reasoner.checkCompletenessNaive(queryBGP, statements);
				long endTime = System.nanoTime();
				long l = endTime - startTime;
			}
		}
		
		// Keys come from an unordered HashMap, so the order of the per-length runs is unspecified.
		// Each list gets one duration in nanoseconds per sampled pattern, in draw order.
		for(int i: reducedQueryHashmap.keySet()) {
			pmatchObservations.put(i, new ArrayList<Double>());
			noOptimizationObservations.put(i, new ArrayList<Double>());
			for(BasicPattern queryBGP: reducedQueryHashmap.get(i)) {
				long startTime = System.nanoTime();
				// Both checks run back to back on the same pattern and reasoner, so the naive
				// check always follows the partial-matching one.
				reasoner.checkCompletenessPMatchOnly(queryBGP, templateMapForPMatch);
				long endTime = System.nanoTime();
				long elapsedTime = endTime - startTime;
				pmatchObservations.get(i).add((double)elapsedTime);
				
				startTime = System.nanoTime();
				reasoner.checkCompletenessNaive(queryBGP, statements);
				endTime = System.nanoTime();
				elapsedTime = endTime - startTime;			
				noOptimizationObservations.get(i).add((double)elapsedTime);
				
			}
		}
		
		System.out.println("##############################");
		System.out.println("##############################");
		System.out.println("COMPLETENESS CHECKING WITH PARTIAL MATCHING ONLY\n");
		// Printed through HashMap.toString, in the form {length=[times...], ...}.
		System.out.println(pmatchObservations);
		
		System.out.println("##############################");
		System.out.println("##############################");
		System.out.println("COMPLETENESS CHECKING WITH NO OPTIMIZATION\n");
		System.out.println(noOptimizationObservations);
		
		reasoner.close();
	
		beeping();
		
		
		
		date = new Date();
		System.out.println("##### FINISHING TIME: " + date.toString());
	}
	
	
	/**
	 * Twenty beeps about 100 ms apart; if the thread is interrupted, the interrupt flag is
	 * restored and beeping continues.
	 */
	public static void beeping() {
		int totalBeeps = 20;
		int howManyBeeps = 1;
		while(howManyBeeps <= totalBeeps) {
			try {
			    Thread.sleep(100);
			} catch(InterruptedException ex) {
			    Thread.currentThread().interrupt();
			}
			Toolkit.getDefaultToolkit().beep();
			howManyBeeps++;
		}
	}
	
	/**
	 * The same single-element set holding one empty binding is passed to every template created,
	 * with one template per statement in input order.
	 */
	public static List<CompletenessTemplate> transformIndividualStatementsToIndividualTemplates(List<CompletenessStatement> statements) {
		List<CompletenessTemplate> templates = new ArrayList<CompletenessTemplate>();
		Set<BindingMap> setWithEmptyBinding = new HashSet<BindingMap>();
		setWithEmptyBinding.add(BindingFactory.create());

		for(CompletenessStatement statement: statements) {
			CompletenessTemplate localTemplate = new CompletenessTemplate(statement.getBGP().getList(), setWithEmptyBinding);
			templates.add(localTemplate);
		}
		return templates;
	}
	
}
