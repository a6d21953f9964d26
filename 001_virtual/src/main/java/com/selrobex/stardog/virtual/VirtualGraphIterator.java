/*
 * Streams triple-shaped results from a virtual graph by turning each triples map into one SQL
 * query and walking its rows. The constructor opens a connection and a forward-only, read-only
 * statement, and queues the graph's triples maps. nextMapping takes the next map, binds its
 * subject and each predicate-object pair to numbered variables, and builds one [subject,
 * predicate, object] generator triple per pair. It then executes the SQL. For every row,
 * computeNext applies each generator triple through the subclass's computeValue and skips null
 * results, then advances to the next row and, at the end of the rows, to the next mapping. close
 * releases the result set, the statement and the connection.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.vega.RelQuery;
import com.selrobex.stardog.virtual.vega.TermMap;
import com.selrobex.stardog.virtual.vega.TriplesMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VirtualGraphIterator<T> extends CloseableIterator.AbstractCloseableIterator<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphIterator.class);

    private final Connection mConn;
    private final Statement mStmt;
    /**
     * Consumed front to back; each entry is removed when its query is issued.
     */
    private final Queue<TriplesMap> mMappings;
    /**
     * Generator triples for the current mapping, one per predicate-object pair, all sharing the
     * same subject generator.
     */
    private final List<ValueGenerator[]> mGenerators = Lists.newArrayList();
    /**
     * Position within the current row; it persists between computeNext calls, so a row can emit
     * several results across calls.
     */
    private Iterator<ValueGenerator[]> mGeneratorIt = Collections.emptyIterator();
    private ResultSet mResult;
    /**
     * Starts true so that the first computeNext call, with no result yet, goes to nextMapping.
     */
    private boolean mAtEnd = true;
    private final MaterializationContext mContext;

    VirtualGraphIterator(MappingDictionary theDict, ExtendedVirtualGraph theGraph) throws Exception {
        mConn = theGraph.connect();
        mStmt = mConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        mMappings = Queues.newArrayDeque(theGraph.getTriplesMaps());
        mContext = theGraph.getMatCtx(theDict);

        Disposables.markCreated(this);
    }

    /**
     * Each resource is closed in its own try, so a failure closing one still lets the others
     * close; failures are only logged.
     */
    @Override
    public final void close() throws OperatorException {
        Disposables.markReleased(this);
        try {
            if (mResult != null) {
                mResult.close();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Exception closing result set", e);
        }
        try {
            mStmt.close();
        }
        catch (Exception e) {
            LOGGER.warn("Exception closing statement", e);
        }
        try {
            mConn.close();
        }
        catch (Exception e) {
            LOGGER.warn("Exception closing connection", e);
        }
    }
    /**
     * Loops until some mapping's query yields at least one row, leaving the cursor on that row.
     * Mappings whose query returns no rows are passed over. Returns false once the queue is empty.
     */
    private boolean nextMapping() throws SQLException {
        while (!mMappings.isEmpty()) {
            TriplesMap aMapping = mMappings.remove();
            final int SUBJ_VAR = 0;
            MutableInt varNum = new MutableInt(0);

            // The subject takes variable 0, so the counter moves to 1 and the pairs get (1,2),
            // (3,4) and so on.
            RelQuery query = aMapping.getQuery().bind(Expressions.variable(varNum.getAndIncrement()), aMapping.getSubjectMap(), true).get();
            // A HashSet, so the generator triples are produced in hash order rather than the entry
            // order of the predicate-object maps.
            Set<Pair<Integer, Integer>> poPairs = new HashSet<>();

            query = aMapping.getPredicateObjectMaps().entries()
                    .stream()
                    .reduce(query,
                            (q, e) -> {
                                int p = varNum.getAndIncrement();
                                int o = varNum.getAndIncrement();
                                poPairs.add(Pair.create(p, o));
                                return q
                                        .bind(Expressions.variable(p), e.getKey(), true).get()
                                        .bind(Expressions.variable(o), e.getValue(), true).get();
                            },
                            Functional.throwingCombiner());
            // Cleared only after the new query is bound; mGeneratorIt is re-pointed below before any
            // row is read.
            mGenerators.clear();

            ImmutableMap<Variable, TermMap> varBindings = query.getVarBindings();
            // Built once and placed in every generator triple, since all triples of a row share
            // the subject.
            ValueGenerator subj = mContext.createValueGenerator(varBindings.get(Expressions.variable(SUBJ_VAR)));
            poPairs.forEach(Pair.pairBiConsumer(
                    (predVar, objVar) ->
                            mGenerators.add(new ValueGenerator[]{subj,
                                                            mContext.createValueGenerator(varBindings.get(Expressions.variable(predVar))),
                                                            mContext.createValueGenerator(varBindings.get(Expressions.variable(objVar)))})));

            mGeneratorIt = mGenerators.iterator();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Mappings:");
                mGenerators.forEach(v -> LOGGER.debug(Arrays.toString(v)));
            }

            String aSQL = mContext.getQueryForMapping(query);

            LOGGER.debug("Generated query: {}", aSQL);

            // The previous mapping's result set is closed before the next query replaces it.
            if (mResult != null) {
                mResult.close();
            }

            try {
                mResult = mStmt.executeQuery(aSQL);
                // Cleared here so that nextResult can then position the cursor on the first row.
                mAtEnd = false;
            }
            catch (SQLException ex) {
                // Wraps the failure with the SQL text that failed.
                throw new StardogException("Unable to execute query: " + aSQL, ex);
            }
            if (nextResult()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the cursor and records whether it ran off the end.
     */
    private boolean nextResult() throws SQLException {
        mAtEnd = !mResult.next();
        return !mAtEnd;
    }


    /**
     * The outer loop either continues the open result or moves to the next mapping. The inner loop
     * runs the remaining generator triples for the row, resets the generator iterator, and
     * advances the row. A return mid-row keeps mGeneratorIt where it is, so the next call resumes
     * with the next triple of the same row.
     */
    protected T computeNext() throws OperatorException {
        try {
            for (; (mResult != null && !mAtEnd) || nextMapping(); ) {
                for (; ; ) {
                    while (mGeneratorIt.hasNext()) {
                        ValueGenerator[] aGenerators = mGeneratorIt.next();
                        T aResult = computeValue(mResult, aGenerators);
                        if (aResult != null) {
                            return aResult;
                        }
                    }

                    mGeneratorIt = mGenerators.iterator();

                    if (!nextResult()) {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Every failure, including a query that could not be executed, surfaces as an
            // OperatorException.
            e.printStackTrace();
            throw new OperatorException(e);
        }

        return endOfData();
    }

    /**
     * Return null to skip this generator triple for the current row; the iterator then moves on to
     * the next one.
     */
    protected abstract T computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException;

    /**
     * Supplies the SQL text for a bound mapping query and a value generator for each term map
     * bound in it.
     */
    public static abstract class MaterializationContext {
        public abstract String getQueryForMapping(RelQuery theQuery);

        public abstract ValueGenerator createValueGenerator(TermMap theMap);
    }

}
