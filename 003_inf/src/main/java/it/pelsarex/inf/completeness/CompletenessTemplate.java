/*
 * Represents a completeness template: one statement pattern plus a set of bindings for its
 * pseudo-variables, which unfold expands into one statement per binding. removeRedundancies merges
 * templates whose patterns QueryToolkit reports as equivalent. It first finds a variable renaming
 * that maps each template's pseudo-variables onto the other's, then renames the second template's
 * bindings and pools them under the first pattern. Equality and hashing use the pattern text plus
 * the sorted pseudo-variable names, not the binding values.
 */
package it.pelsarex.inf.completeness;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Substitute;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;

import it.pelsarex.inf.semweb.QueryToolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CompletenessTemplate {
			
	//Statement
	public CompletenessStatement cs;
	/**
	 * The constructors copy the given set into a new HashSet, so later changes to the caller's set
	 * do not reach the template.
	 */
	public Set<BindingMap> bindings;
		
	public CompletenessTemplate(BasicPattern bgp, Set<BindingMap> bindings){
		this.cs = new CompletenessStatement(bgp);		
		this.bindings = new HashSet<BindingMap>(bindings);		
	}
	
	public CompletenessTemplate(List<Triple> bgp, Set<BindingMap> bindings){
		this.cs = new CompletenessStatement(bgp);		
		this.bindings = new HashSet<BindingMap>(bindings);		
	}
	
	public BasicPattern getBGP(){
		return cs.getBGP();
	}
	
	public boolean containsBinding(BindingMap binding){
		return bindings.contains(binding);
	}
	
	/**
	 * Substitutes each binding into the pattern, giving one statement per binding in set iteration
	 * order; distinct bindings can still yield equal statements.
	 */
	public List<CompletenessStatement> unfold(){
		List<CompletenessStatement> csList = new ArrayList<CompletenessStatement>();
		BasicPattern csBGP = getBGP();
		
		for (BindingMap binding : bindings){			
			csList.add(new CompletenessStatement(Substitute.substitute(csBGP, binding)));
		}
		
		return csList;
	}
	
	/**
	 * Takes the variables of whichever binding the set yields first. A template with no binding
	 * is reported as an error and has no pseudo-variables.
	 */
	public List<Var> getPseudoVars(){
		List<Var> vars = new ArrayList<Var>();
				
		if (bindings.iterator().hasNext()){
			Iterator<Var> varIt = bindings.iterator().next().vars(); 
			while (varIt.hasNext()){
				vars.add(varIt.next());
			}
			return vars;
		}
		else{
			System.out.println("ERROR: " + cs.toString() + " : " + bindings);
			
			return vars;
		}
	}
	
	public List<String> getPseudoVarsAsString(){
		List<Var> vars = getPseudoVars();
		List<String> varsAsString = new ArrayList<String>();
		
		for (Var var : vars){
			varsAsString.add(var.toString());					
		}
		
		// Sorting makes the result, and so toString, hashCode and equals, independent of the set's
		// iteration order.
		Collections.sort(varsAsString);
		
		return varsAsString;
	}
	
	public Set<String> getSignature(){
		return cs.getSignature();
	}
	
	/**
	 * Example: pattern text T with pseudo-variables ?y and ?x gives T followed by [?x, ?y];
	 * binding values are not part of the string, so templates differing only in values compare
	 * equal.
	 */
	public String toString(){
		return cs.toString() + getPseudoVarsAsString();		
	}
		
	public int hashCode(){
		return toString().hashCode();
	}
	
	public boolean equals(Object o){
		//check null
		if (o==null){
			return false;
		}
		//check class name
		else if (!(o instanceof CompletenessTemplate)){
			return false;
		}
		

		CompletenessTemplate other = (CompletenessTemplate) o;

		//compare the string forms
		if (toString().compareTo(other.toString())!=0){
			return false;
		}		
		
		return true;
	}
	
	//static methods
	
	public static List<CompletenessTemplate> removeRedundancies(List<CompletenessTemplate> oldCompletenessTemplates){		
		if (oldCompletenessTemplates.size()==0||oldCompletenessTemplates.size()==1){
			return oldCompletenessTemplates;
		}
		else{
			// Works on a copy because removeRedundanciesOneLayer empties the list it is given; for
			// zero or one template the caller's own list is returned instead.
			List<CompletenessTemplate> newCompletenessTemplates = new ArrayList<CompletenessTemplate>(oldCompletenessTemplates);
			int size = 0;					
			// Repeats passes until one removes nothing, since a template added early in a pass is
			// never compared with results merged later in that pass.
			do{		
				size = newCompletenessTemplates.size();
				newCompletenessTemplates = removeRedundanciesOneLayer(newCompletenessTemplates);				
			}
			while (newCompletenessTemplates.size()!=size);			
			return newCompletenessTemplates;
		}
	}
	
	public static List<CompletenessTemplate> removeRedundanciesOneLayer(List<CompletenessTemplate> completenessTemplates){
		if (completenessTemplates.size()==0||completenessTemplates.size()==1){
			return completenessTemplates;
		}
		else{
			List<CompletenessTemplate> newTemplates = new ArrayList<CompletenessTemplate>();			
						
			// Each round takes the head of the input list and folds into it, in turn, every
			// remaining template that unifies with the running result, removing those. Example:
			// with A, B, C where only A and C unify, the pass yields AC then B.
			while (completenessTemplates.size()!=0){			
				CompletenessTemplate currentTemplate = completenessTemplates.get(0);
				completenessTemplates.remove(0);
				
				Iterator<CompletenessTemplate> iterator = completenessTemplates.iterator(); 				
				while (iterator.hasNext()){					
					CompletenessTemplate thisTemplate = iterator.next();

					CompletenessTemplate unifiedTemplates = unifyTemplates(currentTemplate, thisTemplate);
					
					if (unifiedTemplates!=null){
						currentTemplate = unifiedTemplates;
						iterator.remove();						
					}															
				}																	
				
				newTemplates.add(currentTemplate);				
			}

			return newTemplates;
		}		
	}
	
	
	public static CompletenessTemplate unifyTemplates(CompletenessTemplate template1, CompletenessTemplate template2){
		
		// An empty list means the patterns are not equivalent, so no merge is possible.
		List<Binding> bindings = QueryToolkit.areBGPsEquivalent(template1.getBGP(), template2.getBGP());		
		if (bindings.isEmpty()){
			return null;
		}
		else{
			List<Var> template1Vars = template1.getPseudoVars();
			List<Var> template2Vars = template2.getPseudoVars();
			
			HashMap<Var, Var> varHashmap1 = null;
			HashMap<Var, Var> varHashmap2 = null;
			// Picks the first equivalence binding under which each side's pseudo-variables map
			// into the other's; after the loop both maps are non-null only if the break was
			// reached.
			for (Binding binding : bindings){								
				varHashmap1 = containVars(template1Vars, template2Vars, binding);				
				varHashmap2 = containVars(template2Vars, template1Vars, inverse(binding));

				if (varHashmap1!=null && varHashmap2!=null){
					break;
				}											
			}
			
			if (varHashmap1==null || varHashmap2==null){
				return null;
			}			
			
			// Renames template2's bindings into template1's variable names, then adds template1's
			// bindings; the set drops exact duplicates.
			Set<BindingMap> newBindingMapForTemplate2 = translateMappings(template2.bindings, varHashmap1);
			newBindingMapForTemplate2.addAll(template1.bindings);
						
			return new CompletenessTemplate(template1.getBGP(), newBindingMapForTemplate2);
		}
				
	}
	
	public static Set<BindingMap> translateMappings(Set<BindingMap> bindings2, HashMap<Var, Var> varHashmap1){
		Set<BindingMap> bindings = new HashSet<BindingMap>();
		
		Iterator<BindingMap> bindings2It = bindings2.iterator();
		while (bindings2It.hasNext()){
			BindingMap binding2 = bindings2It.next();
			bindings.add(apply(binding2,varHashmap1));
		}
		
		return bindings;
	}
	
	/**
	 * Keeps each bound value but moves it to the variable that the map gives for its old variable.
	 */
	public static BindingMap apply(BindingMap binding2, HashMap<Var, Var> varHashmap1){
		BindingMap newBinding = BindingFactory.create();
		
		Iterator<Var> varIt = binding2.vars();
		while (varIt.hasNext()){
			Var oldVar = varIt.next();
			Var newVar = varHashmap1.get(oldVar);
			
			newBinding.add(newVar, binding2.get(oldVar));
		}
		
		return newBinding;		
	}
		
	public static Binding inverse(Binding binding){
				
		// Swaps direction: a variable v bound to node n becomes the variable allocated from
		// defreeze(n), bound to freeze(v).
		BindingMap inverseBinding = BindingFactory.create();
		
		Iterator<Var> varIt = binding.vars(); 
		while (varIt.hasNext()){
			Var thisVar = varIt.next();
			Var newVar = Var.alloc(QueryToolkit.defreeze(binding.get(thisVar)));
			Node newNode = QueryToolkit.freeze(thisVar);
			
			inverseBinding.add(newVar, newNode);
		}		
		
		return inverseBinding;
	}
	
	//maps each variable of template2Vars through the binding onto a variable of template1Vars
	//returns null if some variable has no counterpart in template1Vars
	public static HashMap<Var, Var> containVars(List<Var> template1Vars, List<Var> template2Vars, Binding binding){
		
		HashMap<Var, Var> varHashmap = new HashMap<Var, Var>();
		
		
		for (Var template2Var : template2Vars){
			Var newVar = applyBinding(binding, template2Var);
			
			//can not be unified, return null
			if (!template1Vars.contains(newVar)){
				return null;
			}
			else{
				varHashmap.put(template2Var, newVar);							
			}			
		
		}

		return varHashmap;
		
	}	
	
	public static Var applyBinding(Binding binding, Var template2Var){
		
		// A variable the binding leaves unbound gives null, which then fails the contains check in
		// containVars.
		Node node = binding.get(template2Var);

		if (node==null){
			return null;
		}
		else{			
			return Var.alloc(QueryToolkit.defreeze(node));
		}				
	}
		
}
