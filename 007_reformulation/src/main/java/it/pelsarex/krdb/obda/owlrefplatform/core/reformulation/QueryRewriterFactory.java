/*
 * Declares a single factory method for obtaining QueryRewriter instances.
 */
package it.pelsarex.krdb.obda.owlrefplatform.core.reformulation;

public interface QueryRewriterFactory {
	
	public QueryRewriter newQueryRewriter();

}
