/*
 * Checked exception type that adds no fields or message of its own.
 */
package it.pelsarex.inf.completeness;

public class IncompletenessException extends Exception{
	private static final long serialVersionUID = 1L;
}
