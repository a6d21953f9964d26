// Stands in for the host RDF database server: the dictionary that maps values to ids.
package com.selrobex.stardog.index.dictionary;

import org.openrdf.model.Value;

/**
 * Ids are stable and positive, so they are never 0 or -3, which the plug-in reads as "no value" and
 * "drop".
 */
public interface MappingDictionary {

    /**
     * The id of the value, given the first time the value is added.
     */
    long add(Value theValue);

    /**
     * The value with this id, or null if none has it.
     */
    Value getValue(long theID);
}
