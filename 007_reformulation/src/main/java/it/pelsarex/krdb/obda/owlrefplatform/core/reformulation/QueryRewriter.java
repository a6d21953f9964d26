package it.pelsarex.krdb.obda.owlrefplatform.core.reformulation;

/**
 * Reformulates queries; instances are obtained from a QueryRewriterFactory.
 */
public interface QueryRewriter {

}
