package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a table: the (schema, table) it references and its (child column, parent
 * column) pairs in key order.
 */
public class ForeignKey {

    public final Pair<String, String> parentTable;

    public final List<Pair<String, String>> refs = new ArrayList<>();

    public ForeignKey(Pair<String, String> theParentTable) {
        parentTable = theParentTable;
    }

    public void addRef(String theChildColumn, String theParentColumn) {
        refs.add(Pair.create(theChildColumn, theParentColumn));
    }
}
