/*
 * Holds a positive pattern and the patterns to negate; getQuery and toString rebuild the query
 * from the public fields on each call, so changes to them show up.
 */
package it.pelsarex.inf.semweb;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.BasicPattern;

import java.util.List;

public class QueryWithNegation {

  public BasicPattern posPart;
  public List<BasicPattern> negParts;

  public QueryWithNegation(BasicPattern posPart, List<BasicPattern> negParts) {
    this.posPart = posPart;
    this.negParts = negParts;
  }
  
  public Query getQuery() {
	return QueryToolkit.genQueryWithNegation(posPart, negParts);
  }
  
  /**
   * 
   * @return Number of triple patterns
   */
  public int getLength() {
	  // Counts positive and negated triples together; e.g. positive [t1] and negated [[t2], [t3]]
	  // give 3.
	  int queryLength = posPart.size();
	  
	  for (BasicPattern negPart : negParts) {
		  queryLength += negPart.size();
	  }
	  
	  return queryLength;
  }
  
  @Override
  public String toString() {
	  return getQuery().toString();
  }
}
