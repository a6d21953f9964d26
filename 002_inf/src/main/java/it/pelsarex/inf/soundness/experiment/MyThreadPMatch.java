/*
 * Checks the soundness of a fixed list of answers that were already evaluated, using partial
 * matching only, and prints how many of them are sound out of the total. The constructor sets the
 * fields, and run only reads them, so an executor can run the task on another thread. Only the
 * negated parts of the query are passed to the reasoner.
 */
package it.pelsarex.inf.soundness.experiment;

import com.hp.hpl.jena.sparql.engine.binding.Binding;

import it.pelsarex.inf.completeness.CompletenessReasoner;
import it.pelsarex.inf.completeness.CompletenessTemplate;
import it.pelsarex.inf.semweb.QueryWithNegation;
import it.pelsarex.inf.soundness.SoundnessReasoner;

import java.util.HashMap;
import java.util.List;

/**
 * Answer soundness by partial matching only, on answers already evaluated; the experiment runs it
 * with a time-out.
 */
public class MyThreadPMatch implements Runnable {
	
	List<Binding> answersToCheck;
	QueryWithNegation queryWithNegation;
	HashMap<String, List<CompletenessTemplate>> templateMapForPMatch;
	CompletenessReasoner reasoner;
	
	public MyThreadPMatch(List<Binding> answersToCheck, QueryWithNegation queryWithNegation,
			HashMap<String, List<CompletenessTemplate>> templateMapForPMatch, CompletenessReasoner reasoner) {
		this.answersToCheck = answersToCheck;
		this.queryWithNegation = queryWithNegation;
		this.templateMapForPMatch = templateMapForPMatch;
		this.reasoner = reasoner;
	}
	
	@Override
	public void run() {
		List<Binding> soundAnswers = SoundnessReasoner.getSoundAnswersPMatchOnlyFromBindings(answersToCheck, queryWithNegation.negParts, templateMapForPMatch, reasoner);
		// The count goes only to standard output; run returns nothing, so a caller that gives up
		// on the task never receives a result.
		System.out.println("#Sound answers (PMatch ONLY): " + soundAnswers.size() + " of " + answersToCheck.size());
	}
}
