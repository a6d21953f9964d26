// Stands in for the host RDF database server: the order in which a solution iterator returns its solutions.
package com.selrobex.stardog.plan;

public enum SortType {
    UNSORTED
}
