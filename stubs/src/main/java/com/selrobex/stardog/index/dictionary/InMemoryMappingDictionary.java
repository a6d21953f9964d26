// Stands in for the host RDF database server: a mapping dictionary kept in memory.
package com.selrobex.stardog.index.dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;

/**
 * Values are numbered 1, 2, 3, ... in the order they are first added; equal values share an id.
 */
public final class InMemoryMappingDictionary implements MappingDictionary {

    private final Map<Value, Long> mIDs = new HashMap<>();

    private final List<Value> mValues = new ArrayList<>();

    @Override
    public synchronized long add(Value theValue) {
        return mIDs.computeIfAbsent(theValue, v -> {
            mValues.add(v);
            return (long) mValues.size();
        });
    }

    @Override
    public synchronized Value getValue(long theID) {
        return theID >= 1 && theID <= mValues.size() ? mValues.get((int) (theID - 1)) : null;
    }
}
