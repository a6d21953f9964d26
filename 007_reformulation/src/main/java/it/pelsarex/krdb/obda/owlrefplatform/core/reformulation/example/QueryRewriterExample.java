/*
 * Implements QueryRewriterFactory by returning a new anonymous QueryRewriter on each call. main
 * obtains one rewriter through the factory interface and prints the class names of the rewriter
 * and the factory.
 */
package it.pelsarex.krdb.obda.owlrefplatform.core.reformulation.example;

import it.pelsarex.krdb.obda.owlrefplatform.core.reformulation.QueryRewriter;
import it.pelsarex.krdb.obda.owlrefplatform.core.reformulation.QueryRewriterFactory;

/**
 * Example: an application implements the factory and obtains its query rewriters from it.
 */
public class QueryRewriterExample implements QueryRewriterFactory {

	public QueryRewriter newQueryRewriter() {
		return new QueryRewriter() {
		};
	}

	public static void main(String[] args) {
		QueryRewriterFactory factory = new QueryRewriterExample();
		QueryRewriter rewriter = factory.newQueryRewriter();
		System.out.println("Obtained " + rewriter.getClass().getName() + " from " + factory.getClass().getName());
	}
}
