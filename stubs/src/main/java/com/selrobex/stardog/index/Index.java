// Stands in for the host RDF database server: a quad store, such as its system index.
package com.selrobex.stardog.index;

public interface Index {

    IndexConnection openConnection();
}
