/*
 * Wraps a basic graph pattern as a completeness statement and exposes it as SELECT or CONSTRUCT
 * queries and as a signature set. Equality and hashing both go through the pattern's string form,
 * so statements with the same pattern text can serve as the same hash key.
 */
package it.pelsarex.inf.completeness;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.BasicPattern;

import it.pelsarex.inf.semweb.QueryToolkit;

import java.util.List;
import java.util.Set;

public class CompletenessStatement {

	private BasicPattern bgp;

	public CompletenessStatement(BasicPattern triples) {
		bgp = triples;
	}

	public CompletenessStatement(List<Triple> triples) {
		bgp = BasicPattern.wrap(triples);
	}

	public BasicPattern getBGP(){
		return bgp;
	}

	public Query getSelectQuery(){
		return QueryToolkit.bgpToSelectQuery(bgp);
	}

	public Query getConstructQuery() {
		return QueryToolkit.bgpToConstructQuery(bgp);
	}
	
	public Set<String> getSignature(){		
		return SignatureFactory.getSignature(bgp);
	}

	public String toString(){
		return getBGP().toString();
	}

	/**
	 * Hashes the same string that equals compares, which keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode(){
		return this.toString().hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if(o == null){
			return false;
		}
		if(!(o instanceof CompletenessStatement)){
			return false;
		}
		CompletenessStatement other = (CompletenessStatement) o;
		if(this.toString().compareTo(other.toString())!=0){
			return false;
		}
		return true;
	}

}
