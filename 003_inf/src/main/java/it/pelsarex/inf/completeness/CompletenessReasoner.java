/*
 * Answers completeness questions about basic graph patterns over an RDF store kept in a TDB
 * dataset, and every query and update here works on that dataset's default model. A pattern is
 * frozen into a prototypical graph through QueryToolkit, and completeness statements or templates
 * are evaluated to find its crucial part. The rest of the pattern is then instantiated from stored
 * data, recursing until each instantiation is either entirely crucial or must already be in the
 * store. Some crucial-part methods add the prototypical graph to the store and remove it
 * afterwards, and search keeps its result in a field, so calls on one instance must not overlap.
 * Other methods build CompletenessTemplates from query answers and draw random bindings to make
 * experiment queries.
 */
package it.pelsarex.inf.completeness;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Substitute;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.binding.BindingProject;
import com.hp.hpl.jena.sparql.engine.binding.BindingUtils;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;

import it.pelsarex.inf.semweb.QueryToolkit;
import it.pelsarex.inf.semweb.QueryWithNegation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CompletenessReasoner {
	/**
	 * Dataset opened at construction; it stays open until close is called.
	 */
	private Dataset ds;
	
	public CompletenessReasoner(String path) {
		// Opens or creates the TDB dataset at the given directory path.
		ds = TDBFactory.createDataset(path);
	}
	
	public void close() {
		// Sync before close so pending writes to the store reach disk.
		TDB.sync(ds);
		ds.close();
	}
	
	public Dataset getDataset() {
		return ds;
	}
	
	/**
	 * Used to add the frozen prototypical graph to the store before CONSTRUCT or SELECT queries
	 * run over the whole store.
	 */
	public void addToGraph(Model graphToAdd) {
		Model model  = ds.getDefaultModel();
		model.add(graphToAdd);
	}
	
	/**
	 * Removes only the triples in the given model; callers first take out triples that were
	 * already stored so that existing data survives.
	 */
	public void removeFromGraph(Model graphToRemove) {
		Model model  = ds.getDefaultModel();
		model.remove(graphToRemove);
	}
	
	public List<Binding> evalSELECT(Query q) {
		// Collects every answer of the SELECT over the store into a list and closes the execution
		// only after the result set is fully read.
		List<Binding> mappings = new ArrayList<Binding>();
		Model model = ds.getDefaultModel();
        QueryExecution qExec = QueryExecutionFactory.create(q, model);
        ResultSet rs = qExec.execSelect();
        while(rs.hasNext()) {
        	Binding thisMapping = rs.nextBinding();
        	mappings.add(thisMapping);
        }
        qExec.close();
        return mappings;
	}
	
	public void evalSELECTAndDisplay(Query q) {
		Model model = ds.getDefaultModel();
        QueryExecution qExec = QueryExecutionFactory.create(q, model);
        System.out.println(ResultSetFormatter.asText(qExec.execSelect()));
	}

	/**
	 * Runs the SELECT and reads all results without keeping them.
	 */
	public void evalSELECTAndConsume(Query q) {
		Model model = ds.getDefaultModel();
		QueryExecution qExec = QueryExecutionFactory.create(q, model);
		ResultSetFormatter.consume(qExec.execSelect());
	}
	
	public boolean contains(Model m) {
		Model model  = ds.getDefaultModel();
		return model.containsAll(m);
	}
	
	public boolean contains(Statement stmt) {
		Model model  = ds.getDefaultModel();
		return model.contains(stmt);
	}
	
	/**
	 * Freezes the pattern and evaluates each statement's CONSTRUCT against the prototypical graph
	 * alone, not the store. The pattern is complete when the union of constructed triples covers
	 * every frozen triple. With an empty statement list the union is empty, so any non-empty
	 * pattern is reported incomplete.
	 */
	public boolean checkSchemaCompletenessNaive(BasicPattern bgp, List<CompletenessStatement> statements) {
		Model prototypicalGraph = QueryToolkit.freeze(bgp);
		Model availGraph = ModelFactory.createDefaultModel();
		for (CompletenessStatement statement : statements) {
			Query q = statement.getConstructQuery();
			QueryExecution qexec = QueryExecutionFactory.create(q, prototypicalGraph);
			availGraph.add(qexec.execConstruct());
		}
		
		return availGraph.containsAll(prototypicalGraph);
	}
	
	/**
	 * Statements are evaluated on the graph built from both positive and negative parts, but only
	 * the negative graph must be covered by what they construct.
	 */
	public boolean checkConditionalSchemaCompletenessNaive(Model negPrototypicalGraph, Model posAndNegPrototypicalGraph, List<CompletenessStatement> statements) {
		Model availGraph = ModelFactory.createDefaultModel();
		for (CompletenessStatement statement : statements) {
			Query q = statement.getConstructQuery();
			QueryExecution qexec = QueryExecutionFactory.create(q, posAndNegPrototypicalGraph);
			availGraph.add(qexec.execConstruct());
		}
		
		return availGraph.containsAll(negPrototypicalGraph);
	}
	
	public boolean checkSchemaCompletenessOptimized(BasicPattern bgp, ConstantMap constantMap) {
		// Narrows the statements to those that ConstantMap finds for the constants in the pattern,
		// then runs the naive check on that subset.
		List<String> queryConstants = ConstantMap.getUniqueConstantList(bgp);		
		List<CompletenessStatement> relevantCSList = constantMap.search(queryConstants);
		
		return checkSchemaCompletenessNaive(bgp, relevantCSList);
	}
	
	public boolean checkConditionalSchemaCompletenessOptimized(Model negPrototypicalGraph, List<Triple> posAndNegBGP, Model posAndNegPrototypicalGraph, ConstantMap constantMap) {
		// Constants come from the joined positive and negative triples, while the naive check
		// still only requires coverage of the negative graph.
		List<String> queryConstants = ConstantMap.getUniqueConstantList(BasicPattern.wrap(posAndNegBGP));		
		List<CompletenessStatement> relevantCSList = constantMap.search(queryConstants);
		
		return checkConditionalSchemaCompletenessNaive(negPrototypicalGraph, posAndNegPrototypicalGraph, relevantCSList);
	}
	
	/**
	 * Completeness holds unless the saturation loop throws IncompletenessException.
	 */
	public boolean checkCompletenessNaive(BasicPattern bgp, List<CompletenessStatement> statements) {
		try {
			saturateAndCheckContainmentNaive(bgp, statements);
		} catch (IncompletenessException ie) {
			return false;
		}
		return true;
	}
	
	/**
	 * Worklist loop: the head pattern is replaced by its equivalent instantiations, which go to
	 * the front of the list so they are handled before the older entries. An empty set of
	 * equivalents means the pattern is covered or has no instantiation left, so nothing is added.
	 * A set whose first element equals the pattern means no triple is crucial, and the frozen
	 * pattern must then already be in the store.
	 */
	private void saturateAndCheckContainmentNaive(BasicPattern bgp, List<CompletenessStatement> statements) throws IncompletenessException {
		BasicPattern currentBGP;
		Set<BasicPattern> Pequiv;
		List<BasicPattern> Pworking = new ArrayList<>();
		Pworking.add(bgp);
		
		while (!Pworking.isEmpty()) {
			currentBGP = Pworking.get(0);
			Pworking.remove(0);
			Pequiv = epgNaive(currentBGP, statements);
			// Patterns are compared by their string form; epgNaive returns the input pattern
			// itself when the crucial part is empty.
			if (Pequiv.size() != 0 && Pequiv.iterator().next().toString().compareTo(currentBGP.toString()) == 0) {
				if (!contains(QueryToolkit.freeze(currentBGP))) {
					// A frozen pattern that is not fully stored makes the whole check fail at
					// once.
					throw new IncompletenessException();
				}
			} else if (Pequiv.size() != 0) {
				// Copy the remaining work before rebuilding the list so the new equivalents can
				// come first.
				List<BasicPattern> Ptemp = new ArrayList<>(Pworking);
				
				Pworking = new ArrayList<>();
				Pworking.addAll(Pequiv);
				Pworking.addAll(Ptemp);				
			}
		}
	}
	
	/**
	 * Returns an empty set when every triple is crucial, a set holding only the input when none
	 * is, and otherwise the remaining triples instantiated with each store answer to the crucial
	 * part.
	 */
	public Set<BasicPattern> epgNaive(BasicPattern bgp, List<CompletenessStatement> statements) {
		Set<BasicPattern> bgps = new HashSet<>();
		BasicPattern crucPart;
		
		crucPart = getCrucialPartNaive(bgp, statements);
		if (crucPart.size() == bgp.size())
			return bgps;
		if (crucPart.size() == 0) {
			bgps.add(bgp);
			return bgps;
		}
		
		List<Triple> bgpToInstantiate = new ArrayList<>(bgp.getList());
		// Relies on defreeze giving back triples equal to the originals, so the crucial ones can
		// be removed by equality.
		bgpToInstantiate.removeAll(crucPart.getList());
		bgps = instantiateNaive(crucPart, BasicPattern.wrap(bgpToInstantiate));
		
		return bgps;
	}
	
	/**
	 * Builds the crucial part by adding the frozen pattern to the store, running every statement's
	 * CONSTRUCT over the store, and keeping only the constructed triples that belong to the
	 * prototypical graph. The result is defrozen back into a pattern.
	 */
	public BasicPattern getCrucialPartNaive(BasicPattern bgp, List<CompletenessStatement> statements) {
		Model crucPart = ModelFactory.createDefaultModel();
				
		Model prototypicalGraph = QueryToolkit.freeze(bgp);
		Model existingPrototypicalGraph = ModelFactory.createDefaultModel();

		Statement stmt;
		StmtIterator stmtIt = prototypicalGraph.listStatements();
		
		//Iterate over the triples of the prototypical BGP and test if they are already stored
		while (stmtIt.hasNext()) {
			stmt = stmtIt.next();
			if (contains(stmt)) 
				existingPrototypicalGraph.add(stmt);
		}
		
		addToGraph(prototypicalGraph);

		Model model  = ds.getDefaultModel();
		for (CompletenessStatement statement : statements) {
			QueryExecution qExec = QueryExecutionFactory.create(statement.getConstructQuery(), model);
			// The intersection drops constructed triples that are not part of this pattern's
			// prototypical graph.
			crucPart.add(prototypicalGraph.intersection(qExec.execConstruct()));
		}
		
		// After this, prototypicalGraph holds only the triples that this method added, and those
		// are removed to restore the store.
		prototypicalGraph.remove(existingPrototypicalGraph);
		removeFromGraph(prototypicalGraph);		
		
		return QueryToolkit.defreeze(crucPart);
	}
	
	/**
	 * Evaluates the crucial part as a SELECT over the store and substitutes each answer into the
	 * remaining triples. The set collapses answers that produce the same instantiation, and no
	 * answers give an empty set.
	 */
	private Set<BasicPattern> instantiateNaive(BasicPattern crucPart, BasicPattern bgpToInstantiate) {
		Set<BasicPattern> bgps = new HashSet<>();
		Model model = null;
		model = ds.getDefaultModel();
		
        QueryExecution qExec = QueryExecutionFactory.create(QueryToolkit.bgpToSelectQuery(crucPart), model);
        ResultSet queryResult = qExec.execSelect();
        while(queryResult.hasNext()) 
        	bgps.add(Substitute.substitute(bgpToInstantiate, queryResult.nextBinding()));
        qExec.close();
        	
		return bgps;
	}
	
	/**
	 * Starts the recursive check with no signatures marked as checked.
	 */
	public boolean checkCompletenessOptimized(BasicPattern bgp, HashMap<String, List<CompletenessTemplate>> templateMap) {
		try {
			saturateAndCheckContainmentOptimized(bgp, templateMap, new HashSet<String>());
		} catch (IncompletenessException ie) {
			return false;
		}
		return true;
	}
	
	/**
	 * Recursive form of the saturation loop. Signatures already handled are passed down so
	 * partialMatch only fetches templates for the unchecked ones. Each equivalent pattern is
	 * checked in its own recursive call, and the first IncompletenessException ends the whole
	 * check.
	 */
	private void saturateAndCheckContainmentOptimized(BasicPattern bgp, HashMap<String, List<CompletenessTemplate>> templateMap, Set<String> checkedSignatures) throws IncompletenessException {
		Set<BasicPattern> Pequiv;
		Iterator<BasicPattern> PequivIt;
		BasicPattern thisBGP;
		Set<String> newCheckedSignatures;
		
		Pequiv = epgOptimized(bgp, templateMap, checkedSignatures);
		if (Pequiv.size() != 0 && Pequiv.iterator().next().toString().compareTo(bgp.toString()) == 0) {			
			if (!contains(QueryToolkit.freeze(bgp))) {
				throw new IncompletenessException();
			}
		} else if (Pequiv.size() != 0) {			
			//Update the set of already checked signatures
			newCheckedSignatures = SignatureFactory.getSignatureWithGeneralization(intersection(bgp, Pequiv.iterator().next()));
			
			PequivIt = Pequiv.iterator();
			while (PequivIt.hasNext()) {
				thisBGP = PequivIt.next();
				saturateAndCheckContainmentOptimized(thisBGP, templateMap, newCheckedSignatures);
			}
		}
	}
	
	/**
	 * Keeps the triples of bgp2 that also occur in bgp1, in bgp2's order. Duplicates in bgp2 are
	 * kept, and an empty bgp2 gives an empty list.
	 */
	public static List<Triple> intersection(BasicPattern bgp1, BasicPattern bgp2) {
		List<Triple> bgp1AsList = bgp1.getList();
		List<Triple> bgp2AsList = bgp2.getList();
		List<Triple> intersectionList = new ArrayList<>();
		
		for (Triple t : bgp2AsList) 
			if (bgp1AsList.contains(t))
				intersectionList.add(t);
		
		return intersectionList;
	}
	
	/**
	 * Same three outcomes as epgNaive, but the crucial part comes from templates selected by
	 * signature and from the subset-based matcher, whose frozen model is defrozen here.
	 */
	private Set<BasicPattern> epgOptimized(BasicPattern currentBGP, HashMap<String, List<CompletenessTemplate>> templateMap, Set<String> checkedSignatures) {
		Set<BasicPattern> epgSet = new HashSet<BasicPattern>();
		BasicPattern crucPart;
		
		Set<CompletenessTemplate> partiallyMatchedTemplates = partialMatch(currentBGP, checkedSignatures, templateMap);
		crucPart = QueryToolkit.defreeze(getCrucialPartSuperOptimized(currentBGP, partiallyMatchedTemplates));
		if (crucPart.size() == currentBGP.size())
			return epgSet;
		if (crucPart.size() == 0) {
			epgSet.add(currentBGP);
			return epgSet;
		}
		
		List<Triple> bgpToInstantiate = new ArrayList<>(currentBGP.getList());
		bgpToInstantiate.removeAll(crucPart.getList());
		epgSet = instantiateNaive(crucPart, BasicPattern.wrap(bgpToInstantiate));
		
		return epgSet;
	}
	
	/**
	 * Templates are looked up only for signatures of the pattern's triples that are not in
	 * checkedSignatures.
	 */
	public Set<CompletenessTemplate> partialMatch(BasicPattern bgp, Set<String> checkedSignatures, HashMap<String, List<CompletenessTemplate>> signatureMap) {
		Set<String> uncheckedSignatures = SignatureFactory.getUncheckedSignatures(bgp.getList(), checkedSignatures);
		return SignatureFactory.getCompletenessTemplatesFromSignatures(uncheckedSignatures, signatureMap);
	}
	
	/**
	 * Computes the crucial part of the BGP by matching each single triple of the templates
	 */
	public Model getCrucialPartOptimized(BasicPattern bgpToCheck, Set<CompletenessTemplate> templates) {
		// For each template triple t, t is matched against the prototypical graph alone. The rest
		// of the template, instantiated with that match, is evaluated over the store, which holds
		// the prototypical graph for the duration. The two bindings are merged and projected onto
		// the template's pseudo variables. When the template lists that projection, the matched
		// instance of t is added to the frozen crucial part.
		Model prototypicalGraph = QueryToolkit.freeze(bgpToCheck);
		Model crucPart = ModelFactory.createDefaultModel();
		
		Model existingPrototypicalGraph = ModelFactory.createDefaultModel();
		
		Statement stmt;
		StmtIterator stmtIt = prototypicalGraph.listStatements();
		
		BasicPattern localTemplateBGP;
		List<Var> localTemplateVars;
		
		//Iterate over the triples of the prototypical BGP and test if they are already stored
		while (stmtIt.hasNext()) {
			stmt = stmtIt.next();
			if (contains(stmt)) 
				existingPrototypicalGraph.add(stmt);
		}
		
		//Add the prototypical graph to the dataset
		addToGraph(prototypicalGraph);
		
		Model model = null;
		model = ds.getDefaultModel();

		Iterator<CompletenessTemplate> templatesIt = templates.iterator();
		while (templatesIt.hasNext()) {
			CompletenessTemplate localTemplate = templatesIt.next();
			localTemplateVars = localTemplate.getPseudoVars();
			localTemplateBGP = localTemplate.getBGP();
			
			//Iterate over the triples in the local template
			for (Triple t : localTemplateBGP) {
				List<Triple> tAsList = new ArrayList<>();
				tAsList.add(t);
				
				// The rest of the template is every template triple except t; List.remove drops
				// only the first equal triple.
				List<Triple> reducedLocalTemplateBGPAsList = new ArrayList<>(localTemplateBGP.getList());
				reducedLocalTemplateBGPAsList.remove(t);
				BasicPattern reducedLocalTemplateBGP = BasicPattern.wrap(reducedLocalTemplateBGPAsList);
				
				QueryExecution tripleQueryExec = QueryExecutionFactory.create(QueryToolkit.bgpToSelectQuery(BasicPattern.wrap(tAsList)), prototypicalGraph);
				ResultSet tripleQueryResult = tripleQueryExec.execSelect();
				while (tripleQueryResult.hasNext()) {
					Binding tripleBinding = tripleQueryResult.nextBinding();
					BasicPattern appliedBGP = Substitute.substitute(reducedLocalTemplateBGP, tripleBinding);
					
					QueryExecution appliedBGPExec = QueryExecutionFactory.create(QueryToolkit.bgpToSelectQuery(appliedBGP), model);
					ResultSet appliedBGPResult = appliedBGPExec.execSelect();
					while (appliedBGPResult.hasNext()) {
						// The store answer is copied into a mutable map so the triple's binding
						// can be added to it.
						BindingMap appliedBGPBinding = BindingFactory.create(appliedBGPResult.nextBinding());
						appliedBGPBinding.addAll(tripleBinding);
						
						BindingProject projectedAppliedBGPBinding = new BindingProject(localTemplateVars, appliedBGPBinding);

						if (localTemplate.containsBinding(BindingFactory.create(projectedAppliedBGPBinding)))
							crucPart.add(QueryToolkit.freeze(Substitute.substitute(BasicPattern.wrap(tAsList), tripleBinding)));
					}
				}
			}
		}
		
		// Remove only the triples this method inserted, leaving the store as it was.
		prototypicalGraph.remove(existingPrototypicalGraph);
		removeFromGraph(prototypicalGraph);		
		return crucPart;
	}
	
	/**
	 * Variant of the crucial-part search that matches every non-empty subset of each template's
	 * triples against the prototypical graph. The rest of the template is evaluated over the store
	 * without adding the prototypical graph to it. It returns the frozen crucial part as a model,
	 * and stops early once every prototypical triple is crucial.
	 */
	public Model getCrucialPartSuperOptimized(BasicPattern bgpToCheck, Set<CompletenessTemplate> templates) {
		// Local switch for trace output; the value false disables every print below.
		boolean debug = false;

		if (debug) {
			System.out.println("##############################################################");
			System.out.println("### GET CRUCIAL PART FOR " + bgpToCheck);
			System.out.println("##############################################################");
		}
		Model prototypicalGraph = QueryToolkit.freeze(bgpToCheck);
		Model crucPart = ModelFactory.createDefaultModel();
		
		BasicPattern localTemplateBGP;
		List<Var> localTemplateVars;
		
		Model model = null;
		model = ds.getDefaultModel();

		Iterator<CompletenessTemplate> templatesIt = templates.iterator();
		while (templatesIt.hasNext()) {
			CompletenessTemplate localTemplate = templatesIt.next();
			localTemplateVars = localTemplate.getPseudoVars();
			localTemplateBGP = localTemplate.getBGP();
			
			if (debug)
				System.out.println("LOCAL TEMPLATE BGP: " + localTemplateBGP);
			
			// search lists subsets in binary order with the empty set first and the full set last.
			// For triples [a, b] the order is [], [b], [a], [a, b].
			List<BasicPattern> nonEmptySubsetsOfLocalTemplateBGP = search(localTemplateBGP.getList());
			if (debug)
				System.out.println("SUBSETS: " + nonEmptySubsetsOfLocalTemplateBGP);
			
			//Remove the first element that is the empty set
			nonEmptySubsetsOfLocalTemplateBGP.remove(0);
			
			//Iterate over the subsets of triples in the local template
			for (int i = nonEmptySubsetsOfLocalTemplateBGP.size() - 1; i >= 0; i--) {
				BasicPattern nonEmptySubset = nonEmptySubsetsOfLocalTemplateBGP.get(i);
				
				QueryExecution nonEmptySubsetExec = QueryExecutionFactory.create(QueryToolkit.bgpToSelectQuery(nonEmptySubset), prototypicalGraph);
				ResultSet nonEmptySubsetQueryResult = nonEmptySubsetExec.execSelect();
				
				List<Triple> restOfNonEmptySubset = new ArrayList<>(localTemplateBGP.getList());
				// The rest is the template minus the current subset; when the subset is the whole
				// template the rest is empty.
				restOfNonEmptySubset.removeAll(nonEmptySubset.getList());
				BasicPattern restOfNonEmptySubsetAsBGP = BasicPattern.wrap(restOfNonEmptySubset);
				if (debug)
					System.out.println("REST BGP: " + restOfNonEmptySubsetAsBGP);
				
				while (nonEmptySubsetQueryResult.hasNext()) {
					Binding nonEmptySubsetQueryResultBinding = nonEmptySubsetQueryResult.nextBinding();
					BasicPattern appliedRestBGP = Substitute.substitute(restOfNonEmptySubsetAsBGP, nonEmptySubsetQueryResultBinding);
					
					if (debug)			
						System.out.println("APPLIED REST BGP: " + appliedRestBGP);
					
					// Only applied rest patterns whose string form contains no "frozen" are
					// evaluated against the store; the others are skipped.
					if (!appliedRestBGP.toString().contains("frozen")) {					
						QueryExecution appliedRestBGPExec = QueryExecutionFactory.create(QueryToolkit.bgpToSelectQuery(appliedRestBGP), model);
						ResultSet appliedRestBGPResult = appliedRestBGPExec.execSelect();
						
						while (appliedRestBGPResult.hasNext()) {
							BindingMap appliedRestBGPBinding = BindingFactory.create(appliedRestBGPResult.nextBinding());
							// Joins the store answer with the subset's match so the projection
							// sees all template variables bound by either step.
							appliedRestBGPBinding.addAll(nonEmptySubsetQueryResultBinding);
							
							BindingProject projectedAppliedRestBGPBinding = new BindingProject(localTemplateVars, appliedRestBGPBinding);
							
							if (debug)
								System.out.println("WHOLE BINDING: " + appliedRestBGPBinding + ", Projected: " + projectedAppliedRestBGPBinding);
							
							if (localTemplate.containsBinding(BindingFactory.create(projectedAppliedRestBGPBinding))) {
								if (debug) 
									System.out.println("YES, IT CONTAINS THE BINDING: " + BindingFactory.create(projectedAppliedRestBGPBinding));
								
								// Adds the frozen instance of the whole matched subset, not a
								// single triple.
								crucPart.add(QueryToolkit.freeze(Substitute.substitute(nonEmptySubset, nonEmptySubsetQueryResultBinding)));
								
								//Return the crucial part if coincides with the prototypical graph
								if (crucPart.size() == prototypicalGraph.size()) {
									appliedRestBGPExec.close();
									nonEmptySubsetExec.close();
									return crucPart;
								}
								
								if (debug)
									System.out.println("CRUC: " + crucPart);
							}
							else
								if (debug)
									System.out.println("NO, IT DOES NOT CONTAIN THE BINDING: " + BindingFactory.create(projectedAppliedRestBGPBinding));
						}
						appliedRestBGPExec.close();
					}
				}
				nonEmptySubsetExec.close();
			}
		}
		
		return crucPart;
	}
	
	/**
	 *  each queryWithNegation generates one template per negative part,
	 *  made of the positive part together with that negative part
	 */
	
	public List<CompletenessTemplate> genCompletenessTemplatesForPatternSoundness(List<QueryWithNegation> queriesWithNegation) {
		// Concatenates the templates made for each query, in input order.
		List<CompletenessTemplate> completenessTemplates = new ArrayList<CompletenessTemplate>();
		for(QueryWithNegation queryWithNegation : queriesWithNegation)
			completenessTemplates.addAll(genCompletenessTemplatesForPatternSoundness(queryWithNegation));

		return completenessTemplates;
	}

	public List<CompletenessTemplate> genCompletenessTemplatesForPatternSoundness(QueryWithNegation queryWithNegation) {
		List<CompletenessTemplate> completenessTemplates = new ArrayList<CompletenessTemplate>();
		// One template per negative part, built from the positive part together with that negative
		// part.
		for (BasicPattern negPart : queryWithNegation.negParts){
			completenessTemplates.add(genCompletenessTemplatesForPatternSoundness(queryWithNegation.posPart, negPart));
		}
		return completenessTemplates;
	}

	public CompletenessTemplate genCompletenessTemplatesForPatternSoundness(BasicPattern posPart, BasicPattern negPart) {
		// The template pattern is the positive triples followed by the negative ones. Its binding
		// set holds one empty binding.
		List<Triple> patternList = new ArrayList<Triple>(posPart.getList());
		patternList.addAll(negPart.getList());
		Set<BindingMap> bindings = new HashSet<>();
		bindings.add(BindingFactory.create());
		return new CompletenessTemplate(patternList,bindings);

	}

	/**
	 * Concatenates per-triple-pattern templates for all queries in input order.
	 */
	public List<CompletenessTemplate> genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(List<QueryWithNegation> queriesWithNegation) {
		List<CompletenessTemplate> completenessTemplates = new ArrayList<CompletenessTemplate>();
		for(QueryWithNegation queryWithNegation : queriesWithNegation)
			completenessTemplates.addAll(genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(queryWithNegation));

		return completenessTemplates;
	}
	/**
	 * This is the implementation for the triple pattern
	 * for each negative part we generate a template for the first triple pattern
	 * and, if it has bindings, one for the second triple pattern
     */
public List<CompletenessTemplate> genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(QueryWithNegation queryWithNegation) {
	// Evaluates the whole query on the store and keeps only the first ceil(percentageOfBindings ×
	// count) answers, overwriting the shared maxBindings field. For 10 answers and 0.25, ceil(2.5)
	// = 3 are kept, and 0 answers keep 0 and make no templates.
	List<CompletenessTemplate> completenessTemplates = new ArrayList<CompletenessTemplate>();
	List<Binding> bindings =   evalSELECT(queryWithNegation.getQuery());
	//reduce number of bindings
	maxBindings = new Double(Math.ceil(percentageOfBindings * bindings.size())).intValue();
	bindings = bindings.subList(0,maxBindings);
	System.out.println("Generating templates with "+ bindings.size() +" bindings.\n---");
	if (!bindings.isEmpty()){
		for (BasicPattern negPart : queryWithNegation.negParts){
			//create templates for the triple patterns
			completenessTemplates.addAll(genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(bindings,negPart));
		}
	}
	return completenessTemplates;
}

	/**
	 * Makes templates for only the first two triple patterns of the negative part; later patterns
	 * get none, and an empty negative part makes subList(0, 1) throw. The first template lists the
	 * answers projected onto the variables shared with the first pattern. The second lists the
	 * answers extended with store matches of the first pattern, projected onto the variables that
	 * the second pattern shares with them.
	 */
	public List<CompletenessTemplate> genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(List<Binding> bindings,BasicPattern negPart) {
		//1. First split the negPart into tripePatterns
		//2. generate the first triplepattern into a template + first mapping
		//3. complete the mappings with the next triple pattern + the evaluating the 2nd temple pattern
		List<CompletenessTemplate> completenessTemplates = new ArrayList<CompletenessTemplate>();
		List<Triple> triplePatterns = negPart.getList();
		List<Binding> selectBindingsWithFirstTemplate;
		List<Var> posVars = QueryToolkit.getVarsFromBindings(bindings);
		List<Var> negVars = QueryToolkit.getVars(triplePatterns);
		// Only variables that occur both in the answers and in the negative part are kept; the set
		// removes answers that coincide on them.
		List<Var> intersectionVarsWithAllNETriplePatterns = intersectionVar(posVars, negVars);
		Set<BindingMap> intersectedBindingsWithAllNETriplePatterns = new HashSet<BindingMap>();
		for (Binding binding : bindings) {
			BindingProject projectedBindingToIntersectionVars = new BindingProject(intersectionVarsWithAllNETriplePatterns, binding);
			intersectedBindingsWithAllNETriplePatterns.add(BindingFactory.create(BindingFactory.materialize(projectedBindingToIntersectionVars)));
		}

		// subList is a view of negPart's triple list, not a copy.
		List<Triple> firstTriplePatternAsList = triplePatterns.subList(0,1);

		List<Var> negVarsWithFirstTriplePattern = QueryToolkit.getVars(firstTriplePatternAsList);
		// Since these variables are a subset of the ones projected above, this second projection
		// also yields a smaller or equal set.
		List<Var> intersectionVarsWithFirstTriplePattern = intersectionVar(posVars, negVarsWithFirstTriplePattern);
		Set<BindingMap> intersectedBindingsWithFirstTriplePattern = new HashSet<BindingMap>();

		//add all the generated bindings to the set that represent all mappings related to the first triple pattern
		Set<BindingMap> intersectedBindingsWithAllNETriplePatternsPlusFirstTriplePattern = new HashSet<BindingMap>();

		for (Iterator<BindingMap> intersectedBindingsWithAllNETriplePatternsIt = intersectedBindingsWithAllNETriplePatterns.iterator();intersectedBindingsWithAllNETriplePatternsIt.hasNext();) {
			BindingMap binding =  intersectedBindingsWithAllNETriplePatternsIt.next();
			BindingProject projectedBindingToIntersectionVars = new BindingProject(intersectionVarsWithFirstTriplePattern, binding);
			intersectedBindingsWithFirstTriplePattern.add(BindingFactory.create(BindingFactory.materialize(projectedBindingToIntersectionVars)));

			// Binds the shared variables in the first triple pattern, then evaluates it over the
			// store to find its remaining variables.
			BasicPattern instantiatedFirstTriplePattern = Substitute.substitute(BasicPattern.wrap(firstTriplePatternAsList), projectedBindingToIntersectionVars);
			//get all the mappings of this instantiated triple pattern by running the first template
			selectBindingsWithFirstTemplate = evalSELECT(QueryToolkit.bgpToSelectQuery(instantiatedFirstTriplePattern));
			for (Binding bindingFromFirstTriplePattern : selectBindingsWithFirstTemplate) {
				//merge each of these mapping with the bindings obtained from other variables
				Binding mergedBinding = BindingFactory.materialize(BindingUtils.merge(binding, bindingFromFirstTriplePattern));
				intersectedBindingsWithAllNETriplePatternsPlusFirstTriplePattern.add(BindingFactory.create(mergedBinding));

			}
		}
		//At this point we have all the mappings related to the first triple pattern and matching with the positive part
		//first template is generated here
		completenessTemplates.add(new CompletenessTemplate(firstTriplePatternAsList, intersectedBindingsWithFirstTriplePattern));
		//a negative part with a single triple pattern has no second template
		if (triplePatterns.size() == 1) {
			return completenessTemplates;
		}

		//now compute the set of bindings related to second triple pattern
		List<Triple> secondTriplePatternAsList = triplePatterns.subList(1, 2);
		List<Var> negVarsWithSecondTriplePattern = QueryToolkit.getVars(secondTriplePatternAsList);
		Set<Var> unionVars = new HashSet<Var>();
		unionVars.addAll(posVars);
		unionVars.addAll(negVarsWithFirstTriplePattern);
		// Variables of the second pattern that occur either in the answers or in the first pattern
		// decide what its template records.
		List<Var> intersectionVarsWithSecondTriplePattern = intersectionVar(new ArrayList<Var>(unionVars), negVarsWithSecondTriplePattern);
		Set<BindingMap> intersectedBindingsWithSecondTriplePattern = new HashSet<BindingMap>();

		for (Iterator<BindingMap> intersectedBindingsWithAllNETriplePatternsPlusFirstTriplePatternIt = intersectedBindingsWithAllNETriplePatternsPlusFirstTriplePattern.iterator();intersectedBindingsWithAllNETriplePatternsPlusFirstTriplePatternIt.hasNext();)         {
			BindingMap binding = intersectedBindingsWithAllNETriplePatternsPlusFirstTriplePatternIt.next();
			BindingProject projectedBindingToIntersectionVars = new BindingProject(intersectionVarsWithSecondTriplePattern, binding);
			intersectedBindingsWithSecondTriplePattern.add(BindingFactory.create(BindingFactory.materialize(projectedBindingToIntersectionVars)));
		}
		// If no merged binding was produced, the set is empty and the second template is left out.
		if (!intersectedBindingsWithSecondTriplePattern.isEmpty()) {
			completenessTemplates.add(new CompletenessTemplate(secondTriplePatternAsList, intersectedBindingsWithSecondTriplePattern));
		}

		return completenessTemplates;
	}

	/**
	 * Concatenates per-negative-part templates for all queries in input order.
	 */
	public List<CompletenessTemplate> genCompletenessTemplatesForAnswerSoundness(List<QueryWithNegation> queriesWithNegation) {
		List<CompletenessTemplate> completenessTemplates = new ArrayList<CompletenessTemplate>();
		for(QueryWithNegation queryWithNegation : queriesWithNegation)
			completenessTemplates.addAll(genCompletenessTemplatesForAnswerSoundness(queryWithNegation));

		return completenessTemplates;
	}

	public List<CompletenessTemplate> genCompletenessTemplatesForAnswerSoundness(QueryWithNegation queryWithNegation) {
		List<CompletenessTemplate> completenessTemplates = new ArrayList<CompletenessTemplate>();
		// The positive answers come from evaluating the full query on the store; with no answers
		// no template is made.
		List<Binding> bindings =   evalSELECT(queryWithNegation.getQuery());
		if (!bindings.isEmpty()){
			for (BasicPattern negPart : queryWithNegation.negParts){
				completenessTemplates.add(genCompletenessTemplatesForAnswerSoundness(bindings, negPart));
			}
		}
		return completenessTemplates;
	}

	/**
	 * Keeps the variables of vars1 that also occur in vars2, in vars1's order.
	 */
	public static List<Var> intersectionVar(List<Var> vars1, List<Var> vars2) {
		List<Var> intersectionList = new ArrayList<Var>();
		for (Var v : vars1)
			if (vars2.contains(v))
				intersectionList.add(v);
		return intersectionList;
	}
	/**
	 * Shared by both answer-soundness generators, which overwrite maxBindings from
	 * percentageOfBindings before using it, so the initial 10000 is not read by them.
	 */
	int maxBindings = 10000;
	double percentageOfBindings = 0.25;
	public CompletenessTemplate genCompletenessTemplatesForAnswerSoundness(List<Binding> bindings, BasicPattern negPart) {

		// The cap is ceil(0.25 × count), for example 2 of 7 answers, since ceil(1.75) = 2. Only
		// the first that many answers in list order are projected; the counter goes on past the
		// cap without effect.
		maxBindings = new Double(Math.ceil(percentageOfBindings * bindings.size())).intValue();
		System.out.println("Generating templates with "+ maxBindings +" bindings.\n---");
		List<Var> posVars = QueryToolkit.getVarsFromBindings(bindings);
		List<Var> negVars = QueryToolkit.getVars(negPart.getList());
		List<Var> intersectionVars = intersectionVar(posVars, negVars);
		Set<BindingMap> intersectedBindings = new HashSet<BindingMap>();
		int currentBindingCounter = 0;
		for (Binding binding : bindings) {
			if (currentBindingCounter < maxBindings) {
				BindingProject projectedBindingToIntersectionVars = new BindingProject(intersectionVars, binding);
				// Each answer is projected onto the variables it shares with the negative part,
				// and the set drops answers that become equal.
				intersectedBindings.add(BindingFactory.create(BindingFactory.materialize(projectedBindingToIntersectionVars)));
			}
			currentBindingCounter++;
		}
		return new CompletenessTemplate(negPart.getList(), intersectedBindings);
	}

	/**
	 * Check Pattern completeness using only pattern match i.e., matching the
	 * query to a template
	 */
	public boolean checkCompletenessPMatchOnly(BasicPattern bgp, HashMap<String, List<CompletenessTemplate>> templateMap) {
		// Uses the same recursion as the optimized check, but the crucial part comes from
		// statements unfolded out of the matched templates.
		try {
			saturateAndCheckContainmentPMatchOnly(bgp, templateMap, new HashSet<String>());
		} catch (IncompletenessException ie) {
			return false;
		}
		return true;
	}

	/**
	 * Same structure as saturateAndCheckContainmentOptimized: mark signatures from the shared
	 * triples, then recurse into each instantiation; an unstored frozen pattern throws.
	 */
	private void saturateAndCheckContainmentPMatchOnly(BasicPattern bgp, HashMap<String, List<CompletenessTemplate>> templateMap, Set<String> checkedSignatures) throws IncompletenessException {
		Set<BasicPattern> Pequiv;
		Iterator<BasicPattern> PequivIt;
		BasicPattern thisBGP;
		Set<String> newCheckedSignatures;

		Pequiv = epgPMatchOnly(bgp, templateMap, checkedSignatures);
		if (Pequiv.size() != 0 && Pequiv.iterator().next().toString().compareTo(bgp.toString()) == 0) {
			if (!contains(QueryToolkit.freeze(bgp))) {
				throw new IncompletenessException();
			}
		} else if (Pequiv.size() != 0) {
			//Update the set of already checked signatures
			newCheckedSignatures = SignatureFactory.getSignatureWithGeneralization(intersection(bgp, Pequiv.iterator().next()));

			PequivIt = Pequiv.iterator();
			while (PequivIt.hasNext()) {
				thisBGP = PequivIt.next();
				saturateAndCheckContainmentPMatchOnly(thisBGP, templateMap, newCheckedSignatures);
			}
		}
	}
	private Set<BasicPattern> epgPMatchOnly(BasicPattern bgp, HashMap<String, List<CompletenessTemplate>> templateMap, Set<String> checkedSignatures) {
		Set<CompletenessTemplate> partiallyMatchedTemplates = partialMatch(bgp, checkedSignatures, templateMap);

		BasicPattern crucPart;
		Set<BasicPattern> bgps = new HashSet<>();

		List<CompletenessStatement> partiallyMatchedTemplatesStatements = new ArrayList<CompletenessStatement>();

		for (CompletenessTemplate partiallyMatchedTemplate : partiallyMatchedTemplates)
			partiallyMatchedTemplatesStatements.addAll(partiallyMatchedTemplate.unfold());

		crucPart = getCrucialPartNaive(bgp, partiallyMatchedTemplatesStatements);
		if (crucPart.size() == bgp.size())
			return bgps;
		if (crucPart.size() == 0) {
			bgps.add(bgp);
			return bgps;
		}

		List<Triple> bgpToInstantiate = new ArrayList<>(bgp.getList());
		bgpToInstantiate.removeAll(crucPart.getList());
		bgps = instantiateNaive(crucPart, BasicPattern.wrap(bgpToInstantiate));

		return bgps;
	}

	//Subsets of a BGP collected by search
	private List<BasicPattern> nonEmptySubsetsOfBGPs;

	/**
	 * Builds all 2^n subsets of the triples, including the empty one. For three triples it yields
	 * 8 patterns, the first empty and the last holding all three.
	 */
	public List<BasicPattern> search(List<Triple> BGP) {
		nonEmptySubsetsOfBGPs = new ArrayList<BasicPattern>();
		recSearch(new ArrayList<Triple>(), BGP, 0);

		return nonEmptySubsetsOfBGPs;
	}
	
	
	/**
	 * At each level the current triple is first left out, then added, so subsets with later
	 * triples excluded come first. When the level passes the last index, the prefix is recorded as
	 * one subset.
	 */
	private void recSearch(List<Triple> prefix, List<Triple> triplesOfBGP, int level) {
		if (level > triplesOfBGP.size()-1)
			nonEmptySubsetsOfBGPs.add(BasicPattern.wrap(prefix));
		
		else {		
			List<Triple> nonGrowingPrefix = new ArrayList<Triple>();
			List<Triple> growingPrefix = new ArrayList<Triple>();
			
			nonGrowingPrefix.addAll(prefix);
			
			growingPrefix.addAll(prefix);
			growingPrefix.add(triplesOfBGP.get(level));
			
			recSearch(nonGrowingPrefix, triplesOfBGP, level+1);
			recSearch(growingPrefix, triplesOfBGP, level+1);
		}
	}
	
	/**
	 * For each base query, up to 20 distinct random answers are projected onto the first variable
	 * found by getFirstVar and substituted into the base pattern, giving one experiment pattern
	 * per answer. A base with no answers contributes an empty list, so the result keeps one entry
	 * per base.
	 */
	public List<List<BasicPattern>> generateExperimentQueries(List<Query> bases) {
		List<List<BasicPattern>> experimentQueriesList = new ArrayList<List<BasicPattern>>();
		List<BasicPattern> experimentQueries;
		for (Query base : bases) {
			BasicPattern baseBGP = QueryToolkit.body(base);
			System.out.println("Generating experiment queries from base:\n"+base);
			experimentQueries = new ArrayList<BasicPattern>();
			List<Binding> bindings = evalSELECT(base);		
			int origSize = bindings.size();
			System.out.println("which has "+origSize+" results.");
			System.out.println("-----");
			
			if (!bindings.isEmpty()) {
				// getRandomBindings removes the chosen answers from this local list.
				List<Binding> randomBindings = getRandomBindings(20,bindings);
				
				Var firstVar = getFirstVar(base);
				List<Var> listFirstVar = new ArrayList<Var>();
				listFirstVar.add(firstVar);
				
				List<BindingMap> projectedRandomBindings = new ArrayList<BindingMap>();
				for (Binding randomBinding : randomBindings) 
					projectedRandomBindings.add(BindingFactory.create(BindingFactory.materialize(new BindingProject(listFirstVar, randomBinding))));
				
				for (BindingMap projectedRandomBinding : projectedRandomBindings) 
					experimentQueries.add(Substitute.substitute(baseBGP,projectedRandomBinding));
			}
			experimentQueriesList.add(experimentQueries);
		}
		return experimentQueriesList;
	}
	
	/**
	 * Scans the triples in order and returns the subject if it is a variable, else the object,
	 * from the first triple that has either. Predicates are ignored, and null is returned when no
	 * triple has a variable subject or object.
	 */
	@SuppressWarnings("rawtypes")
	private Var getFirstVar(Query base) {
		BasicPattern bgp = QueryToolkit.body(base);
		Iterator iterator = bgp.getList().iterator();
		while (iterator.hasNext()) {
			Triple t = (Triple) iterator.next();
			if (t.getSubject().isVariable())
				return Var.alloc(t.getSubject().getName());
			else if (t.getObject().isVariable())
				return Var.alloc(t.getObject().getName());
		}
		
		return null;
	}

	/**
	 * Picks min(maxSize, bindings.size()) answers without repetition by removing each pick from
	 * the given list, so the caller's list shrinks by that count.
	 */
	private List<Binding> getRandomBindings(int maxSize, List<Binding> bindings) {
		List<Binding> randomBindings = new ArrayList<Binding>();
		int sizeRandomBindings = maxSize;
		if (bindings.size() < maxSize)
			sizeRandomBindings = bindings.size();
		for (int j = 0; j < sizeRandomBindings; j++) {
			Random rand = new Random();
			int randomNum = rand.nextInt(bindings.size());
			randomBindings.add(bindings.get(randomNum));
			bindings.remove(randomNum);
		}
		return randomBindings;
	}
	
	/**
	 * For each base query with answers, a template is made from the base pattern and a random half
	 * of the answers, rounded up, projected onto the first variable. For 5 answers ceil(2.5) = 3
	 * are drawn, and duplicate projections collapse in the set.
	 */
	public List<CompletenessTemplate> genCompletenessTemplates(List<Query> bases) {
		List<CompletenessTemplate> templateList = new ArrayList<CompletenessTemplate>();
		for (Query base : bases) {
			System.out.println("Generating completeness template for base:\n"+base);
			BasicPattern baseBGP = QueryToolkit.body(base);
			List<Binding> bindings = evalSELECT(base);		
			int origSize = bindings.size();
			int halfSize = new Double(Math.ceil(origSize/2.0)).intValue();
			
			if (!bindings.isEmpty()) {
				List<Binding> randomBindings = getRandomBindings(halfSize,bindings);
				
				Var firstVar = getFirstVar(base);
				List<Var> listFirstVar = new ArrayList<Var>();
				listFirstVar.add(firstVar);
				
				List<BindingMap> projectedRandomBindings = new ArrayList<BindingMap>();
				for (Binding randomBinding : randomBindings) 
					projectedRandomBindings.add(BindingFactory.create(BindingFactory.materialize(new BindingProject(listFirstVar, randomBinding))));
				
				Set<BindingMap> bindingSet = new HashSet<BindingMap>();
				bindingSet.addAll(projectedRandomBindings);
				
				templateList.add(new CompletenessTemplate(baseBGP, bindingSet));				
			}
			
			// Prints halfSize, which is 0 for a base with no answers even though no template was
			// added.
			System.out.println("Generated " + halfSize + " bindings.\n-----");
		}
		
		return templateList;
	}
}
