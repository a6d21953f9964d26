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

/**
 * A statement pattern paired with a set of bindings for its pseudo-variables. Each binding yields
 * one concrete statement.
 */
public class CompletenessTemplate {
	
	public CompletenessStatement cs;
	public Set<BindingMap> bindings;
	
	public CompletenessTemplate(BasicPattern bgp, Set<BindingMap> bindings){
		this.cs = new CompletenessStatement(bgp);
		// The bindings are copied into a fresh set, so later changes to the caller's set do not
		// reach this template.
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
	 * This gives one substituted statement per binding. An empty binding set gives an empty list.
	 */
	public List<CompletenessStatement> unfold(){
		List<CompletenessStatement> csList = new ArrayList<CompletenessStatement>();
		BasicPattern csBGP = this.getBGP(); 
		for(BindingMap binding:this.bindings){
			csList.add(new CompletenessStatement(
					Substitute.substitute(csBGP, binding)));
		}
		return csList;
	}
	
	public List<Var> getPseudoVars(){
		List<Var> vars = new ArrayList<Var>();
		// The pseudo-variables are read from whichever binding iterates first, so all bindings are
		// expected to bind the same variables. At least one binding is required.
		if(this.bindings.iterator().hasNext()){
			Iterator<Var> varIt = this.bindings.iterator().next().vars();
			while(varIt.hasNext()){
				vars.add(varIt.next());
			}
		}
		else{
			System.out.println("ERROR: "+toString()+" : "+this.bindings);
			System.exit(0);
		}
		return vars;
	}
	
	public List<String> getPseudoVarsAsString(){
		List<Var> vars = getPseudoVars();
		List<String> varsAsString = new ArrayList<String>(); 
		for(Var var:vars){
			varsAsString.add(var.toString());
		}
		// Sorting keeps toString, and with it equals and hashCode, independent of the binding's
		// variable order.
		Collections.sort(varsAsString);
		return varsAsString;
	}
	
	public Set<String> getSignature(){		
		return cs.getSignature();
	}
	
	public String toString(){
		return this.cs.toString()+this.getPseudoVarsAsString()
		+"\n Bindings: "+this.bindings;
	}

	@Override
	public int hashCode(){
		return this.toString().hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if(o == null){
			return false;
		}
		if(!(o instanceof CompletenessTemplate)){
			return false;
		}
		CompletenessTemplate other = (CompletenessTemplate) o;
		if(this.toString().compareTo(other.toString())!=0){
			return false;
		}
		return true;
	}

	/**
	 * Single passes repeat until one merges nothing. Each merge shrinks the list, so the loop
	 * ends. Passes run on a copy because a pass empties the list it is given.
	 */
	public static List<CompletenessTemplate> removeRedundancies(List<CompletenessTemplate> oldCompletenessTemplates){

		if((oldCompletenessTemplates.size() == 0) || (oldCompletenessTemplates.size() == 1))
			return oldCompletenessTemplates;

		List<CompletenessTemplate> newCompletenessTemplates = new ArrayList<CompletenessTemplate>(oldCompletenessTemplates); 

		// repeat until a pass merges no more templates
		int size = 0;
		while(newCompletenessTemplates.size() != size){
			size = newCompletenessTemplates.size();
			newCompletenessTemplates = CompletenessTemplate.removeRedundanciesOneLayer(newCompletenessTemplates);
		}	
	
		return newCompletenessTemplates;
	}
	
	/**
	 * One pass takes the head and folds in every later template that unifies with it, removing
	 * those from the input. The merged result becomes current, so later comparisons see the merged
	 * bindings. Example: [A, B, C] with A~C gives [A∪C, B]. The input list is left empty.
	 */
	public static List<CompletenessTemplate> removeRedundanciesOneLayer(List<CompletenessTemplate> completenessTemplates){

		if((completenessTemplates.size() == 0) || (completenessTemplates.size() == 1))
			return completenessTemplates;

		List<CompletenessTemplate> newTemplates = new ArrayList<CompletenessTemplate>();

		while(completenessTemplates.size() != 0){
			CompletenessTemplate currentTemplate = completenessTemplates.get(0);
			completenessTemplates.remove(0);

			Iterator<CompletenessTemplate> iterator = completenessTemplates.iterator();
			while(iterator.hasNext()){
				CompletenessTemplate thisTemplate = (CompletenessTemplate)iterator.next();
				CompletenessTemplate unifiedTemplates = unifyTemplates(currentTemplate, thisTemplate);

				if(unifiedTemplates != null){
					System.out.println("Template: "+currentTemplate);
					System.out.println("equals with: "+thisTemplate+"\n-----");
					currentTemplate = unifiedTemplates;
					iterator.remove();
				}
			}
			newTemplates.add(currentTemplate);
		}

		return newTemplates;
	}
	
	public static CompletenessTemplate unifyTemplates(CompletenessTemplate template1, CompletenessTemplate template2)
	{		
		// Each returned binding maps one pattern's variables onto the other's. An empty list means
		// the patterns are not equivalent, so no merge is possible.
		List<Binding> bindings = QueryToolkit.areBGPsEquivalent(template1.getBGP(), template2.getBGP());

		if(bindings.isEmpty())
			return null;

		List<Var> template1Vars = template1.getPseudoVars();
		List<Var> template2Vars = template2.getPseudoVars();

		HashMap<Var, Var> varHashmap1 = null;
		// Each mapping is tried until the pseudo-variables correspond in both directions.
		for(Binding binding:bindings){
			varHashmap1 = containVars(template1Vars, template2Vars, binding);
			HashMap<Var, Var> varHashmap2 = containVars(template2Vars, template1Vars, inverse(binding));
			if((varHashmap1 != null) && (varHashmap2 != null))
				break;


		}

		if(varHashmap1 == null)
			return null;

		// Template2's bindings are renamed into template1's variables and joined with template1's
		// own. The result keeps template1's pattern.
		Set<BindingMap> newBindingMapForTemplate2 = translateMappings(template2.bindings, varHashmap1);

		newBindingMapForTemplate2.addAll(template1.bindings);
		
		CompletenessTemplate unifiedTemplate = new CompletenessTemplate(template1.getBGP(), newBindingMapForTemplate2);
		return unifiedTemplate;
	}

	public static Set<BindingMap> translateMappings(Set<BindingMap> bindings2, HashMap<Var, Var> varHashmap1){
		
		Set<BindingMap> bindings = new HashSet<BindingMap>();

		Iterator<BindingMap> bindings2It = bindings2.iterator();
		while(bindings2It.hasNext()){
			BindingMap binding2 = (BindingMap)bindings2It.next();
			bindings.add(apply(binding2, varHashmap1));
		}
		return bindings;
	}
	
	/**
	 * The map is expected to cover every variable bound in binding2.
	 */
	public static BindingMap apply(BindingMap binding2, HashMap<Var, Var> varHashmap1){
		BindingMap newBinding = BindingFactory.create();
		
		Iterator<Var> varIt = binding2.vars();
		while(varIt.hasNext()){
			Var oldVar = varIt.next();
			Var newVar = varHashmap1.get(oldVar);
			newBinding.add(newVar, binding2.get(oldVar));
		}
		
		return newBinding;
	}
	
	/**
	 * This turns a variable-to-frozen-node mapping around: each value is defrozen into a variable,
	 * and each key is frozen into a value.
	 */
	public static Binding inverse(Binding binding)
	{
		BindingMap inverseBinding = BindingFactory.create();

		Iterator<Var> varIt = binding.vars();
		while(varIt.hasNext()){
			Var thisVar = (Var)varIt.next();
			Var newVar = Var.alloc(QueryToolkit.defreeze(binding.get(thisVar)));
			Node newNode = QueryToolkit.freeze(thisVar);
			inverseBinding.add(newVar, newNode);
		}

		return inverseBinding;
	}
	
	/**
	 * Returns null unless every template2 variable maps, under the binding, to one of
	 * template1Vars. Unbound variables also yield null.
	 */
	public static HashMap<Var,Var> containVars(List<Var> template1Vars,
			List<Var> template2Vars, Binding binding)
	{
		HashMap<Var, Var> varHashmap = new HashMap<Var,Var>();

		for(Var template2Var:template2Vars)
		{
			Var newVar = CompletenessTemplate.applyBinding(binding, template2Var);

			if(!template1Vars.contains(newVar))
				return null;
			varHashmap.put(template2Var, newVar);
		}

		return varHashmap;
	}

	public static Var applyBinding(Binding binding, Var template2Var) 
	{
		Node node = binding.get(template2Var);
		if(node == null)
			return null;
		return Var.alloc(QueryToolkit.defreeze(node));
	}
	
}
