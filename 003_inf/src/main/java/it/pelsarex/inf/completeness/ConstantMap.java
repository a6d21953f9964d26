/*
 * Indexes completeness statements by the sorted list of distinct constants in their patterns. For
 * a query it then finds every statement whose key is a subset of the query's constants, by trying
 * each subset as a key. The matches are gathered in a field that each call to search replaces and
 * then returns.
 */
package it.pelsarex.inf.completeness;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.BasicPattern;

import it.pelsarex.inf.semweb.QueryToolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConstantMap {

	/**
	 * Keys are sorted lists of distinct constant strings; statements sharing a key stay in
	 * insertion order.
	 */
	private HashMap<List<String>,List<CompletenessStatement>> hashmap = new HashMap<List<String>,List<CompletenessStatement>>();

	private List<CompletenessStatement> relevantCSList;


	public ConstantMap(List<CompletenessStatement> csList){
		this.hashmap = generateHashmap(csList);
	}

	public static List<String> getUniqueConstantList(BasicPattern bgp){
		// Subject, predicate and object are each added when not a variable; the set drops repeats,
		// and sorting makes the key independent of triple order.
		Set<String> constantSet = new HashSet<String>();
		for(Triple t:bgp){
			Node s = t.getSubject();
			Node p = t.getPredicate();
			Node o = t.getObject();
			if(!s.isVariable()){
				constantSet.add(s.toString());
			}
			if(!p.isVariable()){
				constantSet.add(p.toString());
			}
			if(!o.isVariable()){
				constantSet.add(o.toString());
			}			
		}
		List<String> constantList = new ArrayList<String>(constantSet);
		Collections.sort(constantList);
		return constantList;
	}
	
	public static List<String> getUniqueConstantList(Query q){
		return getUniqueConstantList(QueryToolkit.body(q));
	}
	
	public static List<String> getUniqueConstantList(CompletenessStatement cs){
		return getUniqueConstantList(cs.getBGP());
	}
	
	public static HashMap<List<String>,List<CompletenessStatement>> generateHashmap(List<CompletenessStatement> csList){ 
		HashMap<List<String>,List<CompletenessStatement>> generatedHashmap = 
				new HashMap<List<String>,List<CompletenessStatement>>();
		for(CompletenessStatement cs:csList){
			List<String> constantList = getUniqueConstantList(cs);
			if(generatedHashmap.containsKey(constantList)){
				generatedHashmap.get(constantList).add(cs);
			}
			else{
				List<CompletenessStatement> newCSList = new ArrayList<CompletenessStatement>();
				newCSList.add(cs);
				generatedHashmap.put(constantList, newCSList);
			}
		}
		return generatedHashmap;
	}

	public HashMap<List<String>,List<CompletenessStatement>> getHashmap(){
		return this.hashmap;
	}

	/**
	 * The query list must be sorted like the keys, as getUniqueConstantList produces, for subsets
	 * to match. With n constants this costs 2^n lookups, and an empty list checks only the empty
	 * key.
	 */
	public List<CompletenessStatement> search(List<String> constantListOfQuery){
		this.relevantCSList = new ArrayList<CompletenessStatement>();
		recSearch(new ArrayList<String>(), constantListOfQuery, 0);
		return this.relevantCSList;
	}
	
	// walks every ordered subset of the query constants and collects the statements stored under it
	private void recSearch(List<String> prefix, List<String> constantListOfQuery, int level){
		if (level > constantListOfQuery.size()-1) { 
			if(hashmap.containsKey(prefix)){
				this.relevantCSList.addAll(hashmap.get(prefix));
			}
			return;
		}

		// Example: for [a, b] the keys checked are [], [b], [a], [a, b] in that order; each branch
		// copies the prefix so sibling calls never share a list.
		List<String>  nonGrowingPrefix = new ArrayList<String>();
		List<String>  growingPrefix = new ArrayList<String>();
		nonGrowingPrefix.addAll(prefix);
		growingPrefix.addAll(prefix);
		growingPrefix.add(constantListOfQuery.get(level));

		recSearch(nonGrowingPrefix, constantListOfQuery, level+1);
		recSearch(growingPrefix, constantListOfQuery, level+1);


	}
	

}
