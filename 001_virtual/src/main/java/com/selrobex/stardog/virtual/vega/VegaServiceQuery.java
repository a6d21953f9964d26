/*
 * Runs a plan body as a service query against a SQL database. The body is translated once, through
 * the virtual graph's translator, into a SQL query. That query is cached and reused for
 * cardinality estimates, explain output and execution. Replacing the body drops the cached
 * translation. Execution borrows a JDBC connection, runs the SQL, and hands the connection and
 * result set to an iterator that turns each row into a solution. A translation that yields no
 * query is treated as unsatisfiable: cardinality zero and an empty result, with no database
 * access.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.statistics.Accuracy;
import com.selrobex.stardog.index.statistics.Cardinality;
import com.selrobex.stardog.plan.Costs;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.SortType;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.eval.service.BatchingJoinArgServiceQuery;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Wrapper around a PlanNode which corresponds to a {@link ServiceNode} that implements ServiceQuery and may be
 * evaluated using Vega.</p>
 *
 */
class VegaServiceQuery extends AbstractVirtualGraphServiceQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaServiceQuery.class);

    /**
     * Supplies the translator, base URI, percent-encoding flag, SQL dialect and connections used
     * by every method below.
     */
    private VegaVirtualGraph mVegaVirtualGraph;

    /**
     * Computed SqlQuery
     */
    private Optional<SolutionBindingSqlQuery> mSqlQuery;

    /**
     * Cardinality of the sql query - as a service query, we need the cardinality while optimizing, so we compute the
     * sql query very early in the optimizer process.
     */
    private Cardinality mCardinality = Cardinality.UNKNOWN;

    public VegaServiceQuery(final VegaVirtualGraph theVegaVirtualGraph, final PlanNode theBody) {
        super(theVegaVirtualGraph, Values.iri("virtual://", theVegaVirtualGraph.getName()), theBody);
        mVegaVirtualGraph = theVegaVirtualGraph;
    }

    @Override
    protected void setBody(final PlanNode theNode) {
        super.setBody(theNode);
        // Resetting to null makes the next getSqlQuery retranslate the new body; mCardinality
        // keeps its old value until that happens.
        mSqlQuery = null;
    }

    @Override
    public ServiceQuery replaceJoinArg(final PlanNode newJoinArg) {
        // When isSingleton accepts the new argument, this query is reused unchanged; otherwise it
        // is wrapped with the new join argument in a batching service query.
        return isSingleton(newJoinArg) ? this : new BatchingJoinArgServiceQuery(this, newJoinArg);
    }

    private SolutionBindingSqlQuery getSqlQuery(final PlanVarInfo theVarInfo) {
        // Translation runs once per body, so theVarInfo matters only on the first call; later
        // calls return the cached result whatever they pass.
        if (mSqlQuery == null) {
            mSqlQuery = translate(theVarInfo, body());
            // A translated query gives its row count marked as possibly off; an unsatisfiable one
            // gives an exact zero.
            mCardinality = mSqlQuery.map(q -> Cardinality.of(q.getRowCount(), Accuracy.POSSIBLY_OFF)).orElseGet(() -> Cardinality.of(0.0));
        }
        return mSqlQuery.orElse(null);
    }

    private Optional<SolutionBindingSqlQuery> translate(final PlanVarInfo theVarInfo,
                                                        final PlanNode body) {
        // A null result from the translator becomes an empty Optional, which marks the body as
        // unsatisfiable.
        return Optional.ofNullable(mVegaVirtualGraph.getNewTranslator(theVarInfo).translate(body, mVegaVirtualGraph.getBaseUri(), mVegaVirtualGraph.isPercentEncode()));
    }

    @Override
    public Cardinality estimateCardinality(final Costs.CostingContext theCostingContext) {
        // Called for its side effect of filling mCardinality.
        getSqlQuery(theCostingContext.getPlanVarInfo());
        return mCardinality;
    }

    public Cardinality estimateJoinCardinality(final Costs.CostingContext theCostingContext,
                                               final PlanNode joined,
                                               final int joinKey) {
        // Passes no var info, so this call only reuses a cached translation; if none exists yet,
        // the translator is built with null.
        final SolutionBindingSqlQuery q = getSqlQuery(null);

        if (q == null) {
            return Cardinality.of(0.0);
        }

        // Takes the smaller of the two sides, e.g. joined 500 and this query 2000 gives 500.
        final double aMin = Math.min(joined.getCardinality().value(),
                estimateCardinality(theCostingContext).value());

        // If the query's rows are distinct on the join key, the estimate stays at the minimum (500
        // in the example); otherwise it is doubled (1000).
        if (q.solutionsDistinctForVars(Collections.singleton(joinKey))) {
            return Cardinality.of(aMin, Accuracy.POSSIBLY_OFF);
        }
        else {
            return Cardinality.of(aMin * 2, Accuracy.POSSIBLY_OFF);
        }
    }

    private String generateQueryString(final SolutionBindingSqlQuery aSqlQuery) {
        if (aSqlQuery == null) {
            // Shown by explain in place of SQL when translation found nothing to run.
            return "(unsatisfiable query)";
        }

        return aSqlQuery.getSqlQueryString(mVegaVirtualGraph.getDialect());
    }

    @Override
    public String explain(final PlanVarInfo theVarInfo) {
        final String aSqlQueryString = generateQueryString(getSqlQuery(theVarInfo));
        // The cardinality is truncated to an int, and the "(?m)^" pattern indents every SQL line
        // by three spaces inside the braces.
        return String.format("VirtualGraphSql<virtual://%s> [#%d] {\n%s\n}", mVegaVirtualGraph.getName(), ((int) mCardinality.value()), aSqlQueryString.replaceAll("(?m)^", "   "));
    }

    @Override
    public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
        SolutionBindingSqlQuery query = getSqlQuery(theVarInfo);

        if (query == null) {
            // Unsatisfiable bodies return no rows without opening a connection.
            return SolutionIterator.empty();
        }

        String aQueryString = generateQueryString(query);
        // On success, ownership of this connection passes to the returned iterator; on an SQL
        // failure it is closed below.
        Connection aConn = mVegaVirtualGraph.connect();

        try {
            Statement aStmt;
            if (mVegaVirtualGraph.getDialect().getDb() == VegaSqlDialect.Db.MYSQL) {
                // stream rows from MySQL instead of buffering the whole result set
                aStmt = aConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // A minimum-int fetch size on a forward-only, read-only statement is how the MySQL
                // JDBC driver is asked to stream rows.
                aStmt.setFetchSize(Integer.MIN_VALUE);
            }
            else {
                aStmt = aConn.createStatement();
            }

            LOGGER.debug("Executing query:\n{}", aQueryString);
            ResultSet aResultSet = aStmt.executeQuery(aQueryString);
            // Value generators come from the query, resolved against the context's mappings; the
            // iterator now owns both the connection and the result set.
            return new JdbcResultSetToSolutionIterator(theContext, aConn, aResultSet, query.getBindingValueGenerators(theContext.getMappings()));
        }
        catch (SQLException ex) {
            try {
                // Close failures are ignored, so the SQL error from executing the query is what
                // propagates, together with the SQL text.
                aConn.close();
            }
            catch (SQLException theE) {}
            throw new StardogException("Unable to execute virtual graph query. SQL string: " + aQueryString, ex);
        }
    }

    /**
     * Iterator over JDBC ResultSet which converts each row to a Solution. Database values are converted to the proper
     * native columnar representation using the supplied ValueGenerator objects.
     */
    public static final class JdbcResultSetToSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        /**
         * Pairs of variable id and generator; each generator reads the current row and yields a
         * long value for that variable.
         */
        private final Iterable<Pair<Integer, ValueGenerator>> mBindingsValueGenerators;
        private final Connection mConnection;
        private final ResultSet mResultSet;
        /**
         * A single solution object, reused for every row, so each call to next returns the same
         * instance with overwritten values.
         */
        private final Solution mSoln;

        public JdbcResultSetToSolutionIterator(ExecutionContext theExecutionContext,
                                               Connection theConnection, ResultSet theResultSet,
                                               Iterable<Pair<Integer, ValueGenerator>> theBindingsValueGenerators) {
            // The solution is created over exactly the variables named in the binding pairs.
            Set<Integer> aVariables = Sets.newHashSet(Iterables.transform(theBindingsValueGenerators, binding -> binding.first));
            mSoln = theExecutionContext.getSolutionFactory().variables(aVariables).newSolution();
            mConnection = theConnection;
            mResultSet = theResultSet;
            mBindingsValueGenerators = theBindingsValueGenerators;
            // Tracked as a disposable resource until close marks it released.
            Disposables.markCreated(this);
        }

        @Override
        public void close() {
            Disposables.markReleased(this);
            try {
                // A failure closing the result set is only logged, so closing the connection is
                // still attempted; a connection close failure is rethrown.
                mResultSet.close();
            } catch (Exception theE) {
                LOGGER.warn("Failed to close result", theE);
            }

            try {
                mConnection.close();
            } catch (SQLException theE) {
                throw new StardogException(theE);
            }
        }

        @Override
        public SortType getSortType() {
            // No ordering is promised for rows read from the result set.
            return SortType.UNSORTED;
        }

        @Override
        protected Solution computeNext() {
            try {
                // Advances the cursor; every generator then reads its column from the same current
                // row.
                if (mResultSet.next()) {
                    for (Pair<Integer, ValueGenerator> bindingVg : mBindingsValueGenerators) {
                        long v = bindingVg.second.generate(mResultSet);
                        mSoln.set(bindingVg.first, v);
                    }
                    return mSoln;
                }
            }
            catch (Exception theE) {
                // On any read or conversion error, both resources are closed first; a secondary
                // close failure is only logged, and the original error is rethrown.
                try {
                    close();
                }
                catch (Exception ex) {
                    LOGGER.warn("Error while closing after exception", ex);
                }

                throw new StardogException(theE);
            }

            // Running out of rows does not close anything; the caller still has to call close.
            return endOfData();
        }
    }
}
