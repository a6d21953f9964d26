// Stands in for the host RDF database server: an operator of an evaluation, such as a service's join argument.
package com.selrobex.stardog.plan.eval.operator;

public interface Operator {
}
