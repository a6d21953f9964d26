// Stands in for the host RDF database server: a failure of an index.
package com.selrobex.stardog.index;

import com.selrobex.stardog.StardogException;

public class IndexException extends StardogException {

    public IndexException(String theMessage) {
        super(theMessage);
    }
}
