/*
 * Decides whether answers to a query with negation are sound by turning each check into
 * completeness checks done by CompletenessReasoner. Schema-level checks freeze the positive part
 * and each negative part into prototypical graphs. They then ask whether each negative graph is
 * complete, given the graph that holds both parts. Answer-level checks substitute an answer
 * binding into each negative part and ask whether that instantiated pattern is complete. Naive
 * variants use completeness statements, and optimized or PMatchOnly variants use a constant map or
 * template map. Every check stops with false at the first negative part that fails, so an empty
 * negParts list counts as sound.
 */
package it.pelsarex.inf.soundness;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Substitute;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;

import it.pelsarex.inf.completeness.CompletenessReasoner;
import it.pelsarex.inf.completeness.CompletenessStatement;
import it.pelsarex.inf.completeness.CompletenessTemplate;
import it.pelsarex.inf.completeness.ConstantMap;
import it.pelsarex.inf.semweb.QueryToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public class SoundnessReasoner {
		
	/**
	 * Returns true only when, for each negative part, the reasoner finds its frozen graph complete
	 * under the condition of the positive graph joined with that negative graph. The positive
	 * graph is frozen once, before the loop, and reused for every negative part.
	 */
	public static boolean checkSchemaSoundnessNaive(BasicPattern posPart, List<BasicPattern> negParts,
			List<CompletenessStatement> statements, CompletenessReasoner completenessReasoner){
		
		//construct positive prototypical graph
		Model posPrototypicalGraph = QueryToolkit.freeze(posPart);
		
		//construct negative prototypical graph
		for (BasicPattern negPart : negParts){
			
			Model negPrototypicalGraph = QueryToolkit.freeze(negPart);
			// A new model is built for each negative part so the condition holds only the positive
			// triples plus the current negative part. Adding straight into posPrototypicalGraph
			// would carry triples from earlier negative parts into later checks.
			Model posAndNegPrototypicalGraph = ModelFactory.createDefaultModel();
			posAndNegPrototypicalGraph.add(posPrototypicalGraph);
			posAndNegPrototypicalGraph.add(negPrototypicalGraph);
			
			if (!completenessReasoner.checkConditionalSchemaCompletenessNaive(negPrototypicalGraph, posAndNegPrototypicalGraph, statements)){
				return false;				
			}			
		}
		
		return true;
	}
	
	//optimized, uses the constant map instead of the statements
	public static boolean checkSchemaSoundnessOptimized(BasicPattern posPart, List<BasicPattern> negParts,
			ConstantMap constantMap, CompletenessReasoner completenessReasoner){
		
		//construct positive prototypical graph
		Model posPrototypicalGraph = QueryToolkit.freeze(posPart);
		// The positive triples are read once here, outside the loop, because every negative part
		// below starts from them.
		List<Triple> posPartAsList = posPart.getList();
		
		//construct negative prototypical graph
		for (BasicPattern negPart : negParts){
			
			Model negPrototypicalGraph = QueryToolkit.freeze(negPart);
			Model posAndNegPrototypicalGraph = ModelFactory.createDefaultModel();
			posAndNegPrototypicalGraph.add(posPrototypicalGraph);
			posAndNegPrototypicalGraph.add(negPrototypicalGraph);
			
			// Copied on each pass so that appending the negative triples never changes
			// posPartAsList, which the next negative part still needs unchanged.
			List<Triple> posAndNegPartAsList = new ArrayList<Triple>(posPartAsList);
			posAndNegPartAsList.addAll(negPart.getList());
						
			// Unlike the naive variant, this passes the combined triple list and the combined
			// graph, and uses constantMap instead of statements.
			if (!completenessReasoner.checkConditionalSchemaCompletenessOptimized(negPrototypicalGraph, posAndNegPartAsList, posAndNegPrototypicalGraph, constantMap)){				
				return false;				
			}			
		}		
		
		return true;			
	}

	
	/**
	 * Runs the query with negation through the reasoner's evalSELECT, then keeps only the answers
	 * that pass checkAnswerSoundnessNaive. Answers keep their original order, and an empty result
	 * gives an empty list.
	 */
	public static List<Binding> getSoundAnswersNaive(BasicPattern posPart, List<BasicPattern> negParts, 
			List<CompletenessStatement> statements, CompletenessReasoner reasoner){
		List<Binding> soundAnswers = new ArrayList<Binding>();
		
		//evaluate the query with negation
		Query queryWithNegation = QueryToolkit.genQueryWithNegation(posPart, negParts);
		List<Binding> queryAnswers = reasoner.evalSELECT(queryWithNegation);
		
		//check the soundness for each answer
		for (Binding queryAnswer : queryAnswers){
			boolean isSound = checkAnswerSoundnessNaive(queryAnswer, negParts, statements, reasoner);
			if (isSound){
				soundAnswers.add(queryAnswer);
			}
		}
				
		return soundAnswers;
	}
	
	public static boolean checkAnswerSoundnessNaive(Binding mapping, List<BasicPattern> negParts, 
			List<CompletenessStatement> statements, CompletenessReasoner reasoner){
	
		for (BasicPattern negPart : negParts){
			
			//instantiate the negPart with the answer mapping
			BasicPattern negPartAfterInstantiation = Substitute.substitute(negPart, mapping);
			
			// Each negative part is instantiated separately. For example, a negative part {?x :p
			// ?y} with the answer x=:a becomes {:a :p ?y}, and ?y stays a variable because the
			// answer does not bind it. One incomplete instantiated part makes the whole answer
			// unsound.
			if (reasoner.checkCompletenessNaive(negPartAfterInstantiation, statements) == false){
				return false;		
			}					
		}
		
		return true;		
	}
	
	/**
	 * Same filtering as getSoundAnswersNaive, but it works on answers the caller has already
	 * computed, so no query is built or evaluated here.
	 */
	public static List<Binding> getSoundAnswersNaiveFromBindings(List<Binding> queryAnswers, List<BasicPattern> negParts, 
			List<CompletenessStatement> statements, CompletenessReasoner reasoner){
		List<Binding> soundAnswers = new ArrayList<Binding>();
		
		//check the soundness for each answer
		for (Binding queryAnswer : queryAnswers){
			boolean isSound = checkAnswerSoundnessNaive(queryAnswer, negParts, statements, reasoner);
			if (isSound){
				soundAnswers.add(queryAnswer);
			}
		}
				
		return soundAnswers;
	}
	
	/**
	 * Filters answers the caller has already computed, testing each one with the template-map
	 * check instead of raw statements.
	 */
	public static List<Binding> getSoundAnswersOptimizedFromBindings(List<Binding> queryAnswers, List<BasicPattern> negParts, 
			HashMap<String, List<CompletenessTemplate>> templateMap, CompletenessReasoner reasoner){
		List<Binding> soundAnswers = new ArrayList<Binding>();
		
		//check the soundness for each answer
		for (Binding queryAnswer : queryAnswers){
			boolean isSound = checkAnswerSoundnessOptimized(queryAnswer, negParts, templateMap, reasoner);
			if (isSound){
				soundAnswers.add(queryAnswer);
			}
		}
				
		return soundAnswers;
	}
	
	/**
	 * Same flow as getSoundAnswersNaive: evaluate the query with negation, then filter. The
	 * difference is that each answer is checked through checkAnswerSoundnessOptimized against the
	 * template map.
	 */
	public static List<Binding> getSoundAnswersOptimized(BasicPattern posPart, List<BasicPattern> negParts, 
			HashMap<String, List<CompletenessTemplate>> templateMap, CompletenessReasoner reasoner){
		List<Binding> soundAnswers = new ArrayList<Binding>();
		
		//evaluate the query with negation		
		Query queryWithNegation = QueryToolkit.genQueryWithNegation(posPart, negParts);		
		List<Binding> queryAnswers = reasoner.evalSELECT(queryWithNegation);
		
	
		//check the soundness for each answer
		for (Binding queryAnswer : queryAnswers){
			boolean isSound = checkAnswerSoundnessOptimized(queryAnswer, negParts, templateMap, reasoner);
			if (isSound){
				soundAnswers.add(queryAnswer);
			}
		}
				
		return soundAnswers;
	}
	
	public static boolean checkAnswerSoundnessOptimized(Binding mapping, List<BasicPattern> negParts, 
			HashMap<String, List<CompletenessTemplate>> templateMap, CompletenessReasoner reasoner){
	
		for (BasicPattern negPart : negParts){
			
			//instantiate the negPart with the answer mapping
			BasicPattern negPartAfterInstantiation = Substitute.substitute(negPart, mapping);
			
			// Uses the same substitute-then-check loop as the naive variant, but completeness is
			// decided from templateMap instead of the statement list.
			if (reasoner.checkCompletenessOptimized(negPartAfterInstantiation, templateMap) == false){
				return false;		
			}					
		}
		
		return true;		
	}
	
	
	/**
	 * Filters precomputed answers using the PMatchOnly completeness check. Apart from that, it
	 * follows the same loop as the other FromBindings methods.
	 */
	public static List<Binding> getSoundAnswersPMatchOnlyFromBindings(List<Binding> queryAnswers, List<BasicPattern> negParts, 
			HashMap<String, List<CompletenessTemplate>> templateMap, CompletenessReasoner reasoner){
		List<Binding> soundAnswers = new ArrayList<Binding>();
		
		//check the soundness for each answer
		for (Binding queryAnswer : queryAnswers){
			boolean isSound = checkAnswerSoundnessPMatchOnly(queryAnswer, negParts, templateMap, reasoner);
			if (isSound){
				soundAnswers.add(queryAnswer);
			}
		}
				
		return soundAnswers;
		
	}
	
	
	public static boolean checkAnswerSoundnessPMatchOnly(Binding mapping, List<BasicPattern> negParts, 
			HashMap<String, List<CompletenessTemplate>> templateMap, CompletenessReasoner reasoner){
	
		for (BasicPattern negPart : negParts){
			
			//instantiate the negPart with the answer mapping
			BasicPattern negPartAfterInstantiation = Substitute.substitute(negPart, mapping);
			
			// Here the reasoner's PMatchOnly test decides completeness for each instantiated
			// negative part. As in the other variants, the first failure rejects the answer.
			if (reasoner.checkCompletenessPMatchOnly(negPartAfterInstantiation, templateMap) == false){
				return false;		
			}					
		}
		
		return true;		
	}
	
	
	/**
	 * Builds one template per statement, in the same order as the statements. Each template is
	 * made from that statement's BGP triples, so an empty statement list gives an empty template
	 * list.
	 */
	public static List<CompletenessTemplate> transformIndividualStatementsToIndividualTemplates(List<CompletenessStatement> statements){
		List<CompletenessTemplate> templates = new ArrayList<CompletenessTemplate>();
		
		Set<BindingMap> setWithEmptyBinding = new HashSet<BindingMap>();
		// The single empty binding lets getPseudoVars return an empty list without reporting an
		// error, and unfolding gives back the statement unchanged.
		setWithEmptyBinding.add(BindingFactory.create());
		
		for (CompletenessStatement statement : statements){
			// The same single set object holding one empty binding is passed to every template
			// created in this loop.
			CompletenessTemplate localTemplate = new CompletenessTemplate(statement.getBGP().getList(), setWithEmptyBinding);
			templates.add(localTemplate);
		}		
		
		return templates;
	}
}
