/*
 * Declares an empty public class with no members.
 */
package it.pelsarex.inf.completeness;

public class TupleQueriesAndTemplates{
}
