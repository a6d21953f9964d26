/*
 * Collects timing samples for one experiment query and turns lists of such records into console
 * reports. The driver appends nanosecond durations to the lists returned by the getters and sets
 * the result count and completeness flag. The static helpers then reduce each list to its median
 * with medianOf before averaging or grouping by query length. toString and the group reports both
 * read those medians, so they cover every sample added before the call.
 * groupByLengthAndCheckCompletenessWithPMatchOnly instead returns a per-length random sample of
 * the stored patterns for further timing runs.
 */
package it.pelsarex.inf.completeness.experiment;

import com.hp.hpl.jena.sparql.core.BasicPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class CompletenessObservation {
	
	BasicPattern queryBGP;
	/**
	 * Number of triple patterns in queryBGP, as passed by the caller; it is the grouping key for
	 * every report.
	 */
	int queryLength;
	int queryResultsSize;
	List<Long> queryEvaluations;
	boolean isComplete;
	/**
	 * Durations in nanoseconds, one entry appended per repeat; the medians are taken over these
	 * entries.
	 */
	List<Long> queryEvaluationsInCompletenessChecks;
	List<Long> completenessChecks;
	
	
	
	/**
	 * Starts with zero results, incomplete, and empty sample lists, so every median reads 0 until
	 * samples are added.
	 */
	public CompletenessObservation(BasicPattern queryBGP, int queryLength) {
		super();
		this.queryBGP = queryBGP;
		this.queryLength = queryLength;
		this.queryResultsSize = 0;
		this.queryEvaluations = new ArrayList<Long>();
		this.isComplete = false;
		this.queryEvaluationsInCompletenessChecks =  new ArrayList<Long>();
		this.completenessChecks = new ArrayList<Long>();
	}
	
	public void setQueryResultsSize(int queryResultsSize) {
		this.queryResultsSize = queryResultsSize;
	}
	
	public List<Long> getQueryEvaluations() {
		return queryEvaluations;
	}
	
	/**
	 * medianOf sorts the backing list in place, so the list returned by getQueryEvaluations is
	 * ordered after this call; the same holds for the other median getters.
	 */
	public long getMedianQueryEvaluations() {
		return medianOf(queryEvaluations);
	}
	
	public void setCompleteness(boolean isComplete) {
		this.isComplete = isComplete;
	}
	
	public List<Long> getQueryEvaluationsInCompletenessChecks() {
		return queryEvaluationsInCompletenessChecks;
	}
	
	public long getMedianQueryEvaluationsInCompletenessChecks() {
		return medianOf(queryEvaluationsInCompletenessChecks);
	}
	
	public List<Long> getCompletenessChecks() {
		return completenessChecks;
	}
	
	public long getMedianCompletenessChecks() {
		return medianOf(completenessChecks);
	}
	
	@Override
	public String toString() {
		// Builds one comma-separated row: length, result count, median of queryEvaluations,
		// completeness flag, median evaluation time during checks, median check time.
		String outputString = "";
		outputString += queryLength;
		outputString += ", " + queryResultsSize;		
		outputString += ", " + getMedianQueryEvaluations();
		outputString += ", " + isComplete;
		outputString += ", " + getMedianQueryEvaluationsInCompletenessChecks();
		outputString += ", " + getMedianCompletenessChecks();
		return outputString;
	}
	
	public static void printAll(List<CompletenessObservation> observations) {
		for(CompletenessObservation observation : observations) {
			System.out.println(observation.toString());
		}
	}
	
	/**
	 * Each time average is a mean of per-query medians, not of raw samples, and the "query
	 * evaluation time" line is built from the in-check evaluation medians. With an empty list all
	 * totals are 0, so each line prints 0.0/0, which is NaN.
	 */
	public static void printAverage(List<CompletenessObservation> observations) {
		long queryLengthTotal = 0;
		long queryResultsSizeTotal = 0;
		long medianQueryEvaluationsInCompletenessChecksTotal = 0;
		long medianCompletenessChecksTotal = 0;
		for(CompletenessObservation observation : observations) {
			queryLengthTotal += observation.queryLength;
			queryResultsSizeTotal += observation.queryResultsSize;
			medianQueryEvaluationsInCompletenessChecksTotal += observation.getMedianQueryEvaluationsInCompletenessChecks();
			medianCompletenessChecksTotal += observation.getMedianCompletenessChecks();
		}
		System.out.println("AVG query length: " + (double) queryLengthTotal / observations.size()); 
		System.out.println("AVG query results size: " + (double) queryResultsSizeTotal / observations.size()); 
		System.out.println("AVG query evaluation time: " + (double) medianQueryEvaluationsInCompletenessChecksTotal / observations.size()); 
		System.out.println("AVG completeness checking time: " + (double) medianCompletenessChecksTotal / observations.size()); 
	}
	
	
	
	/**
	 * Builds two maps keyed by query length from the same list in the same order, one holding
	 * per-query median check times and one holding evaluation times. For each key both lists
	 * therefore have equal sizes, and the count column can come from either.
	 */
	public static void groupByLength(List<CompletenessObservation> observations) {
		HashMap<Integer, List<Double>> hashmap = new HashMap<Integer, List<Double>>();
		for(CompletenessObservation observation: observations) {
			int groupParameter = observation.queryLength;
			if(!hashmap.containsKey(groupParameter)) {
				List<Double> thisList = new ArrayList<Double>();
				thisList.add((double)observation.getMedianCompletenessChecks());
				hashmap.put(groupParameter, thisList);	
			} else {
				hashmap.get(groupParameter).add((double)observation.getMedianCompletenessChecks());	
			}
		}
		HashMap<Integer, List<Double>> hashmapQueryEval = new HashMap<Integer, List<Double>>();
		for(CompletenessObservation observation: observations) {
			int groupParameter = observation.queryLength;
			if(!hashmapQueryEval.containsKey(groupParameter)) {
				List<Double> thisList = new ArrayList<Double>();
				thisList.add((double)observation.getMedianQueryEvaluationsInCompletenessChecks());
				hashmapQueryEval.put(groupParameter, thisList);	
			} else {
				hashmapQueryEval.get(groupParameter).add((double)observation.getMedianQueryEvaluationsInCompletenessChecks());	
			}
		}
		System.out.println("\nGrouped by query length:");
		System.out.println("query length, number of queries, average query eval time, average completeness reasoning time");
		

		// HashMap key order is unspecified, so the keys are sorted to print the rows by ascending
		// length.
		List<Integer> integerList = new ArrayList<Integer>(hashmap.keySet());
		Collections.sort(integerList);
		
		for (int key : integerList) {
		    System.out.println(key + ", " + hashmap.get(key).size() + ", " 
		    			+ CompletenessObservation.avgOf(hashmapQueryEval.get(key)) + ", "
		    			+ CompletenessObservation.avgOf(hashmap.get(key)));
		}
	}
	
	/**
	 * Sorts resultList in place, then takes the middle element, or for an even size the truncated
	 * integer mean of the two middle ones. For example, [4,1,3,2] sorts to [1,2,3,4], middleIndex
	 * is 2, and the result is (2+3)/2 = 2. An empty list yields 0.
	 */
	public static Long medianOf(List<Long> resultList) {
		Collections.sort(resultList);
		int listSize = resultList.size();
		// listSize / 2 is already integer division, so floor leaves it unchanged; a size of 5
		// gives index 2.
		Double middleIndex = Math.floor(listSize / 2);
		if(listSize == 0) {
			return (long) 0;
		}
		if(listSize % 2 == 0) {
			return ((resultList.get(middleIndex.intValue() - 1) + resultList.get(middleIndex.intValue())) / 2);
		} else {
			return (resultList.get(middleIndex.intValue()));
		}
	}
	
	/**
	 * Plain arithmetic mean; an empty list gives 0.0/0, which is NaN.
	 */
	public static double avgOf(List<Double> list) {
		Double total = new Double(0.0);
		for(Double el: list) {
			total = new Double(total + el);
		}
		return (total / list.size());
	}
	
	/**
	 * Groups patterns by query length, then draws min(size, 10) patterns at random for each
	 * length. For example, 25 patterns of length 3 give 10 draws, while 4 patterns give 4 draws
	 * that may repeat some patterns and miss others. The result has one list per length present in
	 * the input.
	 */
	public static HashMap<Integer, List<BasicPattern>> groupByLengthAndCheckCompletenessWithPMatchOnly(List<CompletenessObservation> observations) {
		int maxObservations = 10;
		HashMap<Integer, List<BasicPattern>> hashmap = new HashMap<Integer, List<BasicPattern>>();
		for(CompletenessObservation observation: observations) {
			int groupParameter = observation.queryLength;
			if(!hashmap.containsKey(groupParameter)) {
				List<BasicPattern> thisList = new ArrayList<BasicPattern>();
				thisList.add(observation.queryBGP);
				hashmap.put(groupParameter, thisList);	
			} else {
				hashmap.get(groupParameter).add(observation.queryBGP);		
			}

		}
		HashMap<Integer, List<BasicPattern>> hashmapReduced = new HashMap<Integer, List<BasicPattern>>();
		List<Integer> integerList = new ArrayList<Integer>(hashmap.keySet());
		Collections.sort(integerList);
		for (int key : integerList) {
			List<BasicPattern> emptyList = new ArrayList<BasicPattern>();
			hashmapReduced.put(key,  emptyList);
			List<BasicPattern> listLocal = hashmap.get(key);
			int maxLocal;
			if(listLocal.size() < maxObservations) {
				maxLocal = listLocal.size();
			} else {
				maxLocal = maxObservations;
			}
			// random sample (with replacement) of at most maxObservations queries per length
			for(int i = 0; i < maxLocal; i++) {
				Random rand = new Random();
				int randNumber = rand.nextInt(listLocal.size());
				hashmapReduced.get(key).add(listLocal.get(randNumber));
			}
		}	
		return hashmapReduced;
	}
	

	
}
