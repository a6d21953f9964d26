// Stands in for the host RDF database server: how far a cardinality estimate can be trusted.
package com.selrobex.stardog.index.statistics;

public enum Accuracy {
    ACCURATE,
    POSSIBLY_OFF,
    UNKNOWN
}
