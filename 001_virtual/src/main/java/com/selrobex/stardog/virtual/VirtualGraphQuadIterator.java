package com.selrobex.stardog.virtual;

import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.index.Quads;
import com.selrobex.stardog.index.dictionary.MappingDictionary;

import java.sql.ResultSet;
import java.sql.SQLException;

final class VirtualGraphQuadIterator extends VirtualGraphIterator<Quad> {
    private long mGraph;
    VirtualGraphQuadIterator(MappingDictionary theDict, ExtendedVirtualGraph theGraph) throws Exception {
        super(theDict, theGraph);
        // The graph id is added to the dictionary once and used as the context of every quad.
        mGraph = theDict.add(VirtualGraphs.term(theGraph.getName()));
    }


    @Override
    protected Quad computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException {
        long s = theGenerators[0].generate(theResultSet);
        long p = theGenerators[1].generate(theResultSet);
        long o = theGenerators[2].generate(theResultSet);

        // An id of 0 (no value) in any position drops this triple for the current row; the other
        // triples of the row are still produced.
        if (s == 0L || p == 0L || o == 0L) {
            return null;
        }

        return Quads.create(s, p, o, mGraph);
    }
}
