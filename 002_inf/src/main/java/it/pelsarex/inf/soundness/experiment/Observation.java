/*
 * Collects the measurements of one query in a soundness experiment. An experiment creates an
 * Observation with the query and its length and appends timings to the lists returned by the
 * getters. It stores counts and the pattern flag through the setters, and printAll then writes one
 * comma-separated row per observation. The constructor creates all six timing lists, so the
 * getters never return null and callers add to the same lists that toString later reduces.
 */
package it.pelsarex.inf.soundness.experiment;

import it.pelsarex.inf.completeness.experiment.CompletenessObservation;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurements of one query with negation in a soundness experiment. Times are in ns, one per
 * repeat; the printed row gives their medians.
 */
public class Observation {
	
	String queryString;
	int queryLength;
	/**
	 * Stays 0 until setQueryResultsSize is called, and 0 is then printed.
	 */
	int queryResultsSize;
	List<Long> queryEvaluations;
	int soundAnswersSize;
	List<Long> queryEvaluationsInAnswerSoundnessChecks;
	List<Long> answerSoundnessChecksWithoutQueryEvaluation;
	List<Long> answerSoundnessChecks;
	/**
	 * Stays false until setPatternSoundnessFlag is called.
	 */
	boolean isPatternSound;
	List<Long> patternSoundnessChecks;
	List<Long> patternSoundnessChecksNaive;
	
	public Observation(String queryString, int queryLength) {
		this.queryString = queryString;
		this.queryLength = queryLength;
		this.queryEvaluations = new ArrayList<Long>();
		this.queryEvaluationsInAnswerSoundnessChecks = new ArrayList<Long>();
		this.answerSoundnessChecksWithoutQueryEvaluation = new ArrayList<Long>();
		this.answerSoundnessChecks = new ArrayList<Long>();
		this.patternSoundnessChecks = new ArrayList<Long>();
		this.patternSoundnessChecksNaive = new ArrayList<Long>();
	}
	
	public void setQueryResultsSize(int queryResultsSize) {
		this.queryResultsSize = queryResultsSize;
	}
	
	/**
	 * Returns the list itself, so timings that callers add to it are the ones printed.
	 */
	public List<Long> getQueryEvaluations() {
		return queryEvaluations;
	}
	
	public void setSoundAnswersSize(int soundAnswersSize) {
		this.soundAnswersSize = soundAnswersSize;
	}
	
	public List<Long> getQueryEvaluationsInAnswerSoundnessChecks() {
		return queryEvaluationsInAnswerSoundnessChecks;
	}
	
	public List<Long> getAnswerSoundnessChecksWithoutQueryEvaluation() {
		return answerSoundnessChecksWithoutQueryEvaluation;
	}
	
	public List<Long> getAnswerSoundnessChecks() {
		return answerSoundnessChecks;
	}
	
	public void setPatternSoundnessFlag(boolean isPatternSound) {
		this.isPatternSound = isPatternSound;
	}
	
	public List<Long> getPatternSoundnessChecks() {
		return patternSoundnessChecks;
	}
	
	public List<Long> getPatternSoundnessChecksNaive() {
		return patternSoundnessChecksNaive;
	}
	
	@Override
	public String toString() {
		// The row starts with queryLength, and fields are joined by ", ". Each timing list is
		// reduced to its median, while counts and the flag are printed as they are.
		String outputString = "";
		outputString += queryLength;
		outputString += ", " + queryResultsSize;
		outputString += ", " + CompletenessObservation.medianOf(queryEvaluations);
		outputString += ", " + soundAnswersSize;
		outputString += ", " + CompletenessObservation.medianOf(queryEvaluationsInAnswerSoundnessChecks);
		outputString += ", " + CompletenessObservation.medianOf(answerSoundnessChecksWithoutQueryEvaluation);
		outputString += ", " + CompletenessObservation.medianOf(answerSoundnessChecks);
		outputString += ", " + isPatternSound;
		outputString += ", " + CompletenessObservation.medianOf(patternSoundnessChecks);
		outputString += ", " + CompletenessObservation.medianOf(patternSoundnessChecksNaive);
		return outputString;
	}
	
	/**
	 * One row per query: length, results, query evaluation, sound answers, evaluation in answer
	 * soundness, answer soundness without evaluation, answer soundness, pattern sound, pattern
	 * soundness, naive pattern soundness.
	 */
	public static void printAll(List<Observation> observations) {
		// Rows appear in the order of the given list.
		for(Observation observation : observations) {
			System.out.println(observation.toString());
		}
	}
}
