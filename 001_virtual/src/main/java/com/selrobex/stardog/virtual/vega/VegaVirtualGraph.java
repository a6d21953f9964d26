/*
 * Builds a virtual graph over a JDBC database. From the options it creates a pooled data source
 * and reads database metadata to choose a SQL dialect. It registers the default schema and any
 * listed extra schemas in a Calcite root schema, and builds a Calcite config with the chosen
 * operator table. Mappings come from the supplied model or, when none are given, are generated
 * from the registered schemas; either way they are parsed into triples maps that back a predicate
 * index shared by every translator. Any failure during construction closes the pool before the
 * error is rethrown.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Streams;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.virtual.AbstractR2RMLVirtualGraph;
import com.selrobex.stardog.virtual.ExtendedVirtualGraph;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.VirtualGraphIterator;
import com.selrobex.stardog.virtual.vega.calcite.Calcite;
import com.selrobex.stardog.virtual.vega.calcite.VegaJdbcSchema;
import com.selrobex.stardog.virtual.vega.calcite.VegaRelToSqlConverter;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.DataSourceProxy;
import org.openrdf.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaVirtualGraph extends AbstractR2RMLVirtualGraph implements ExtendedVirtualGraph {
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaVirtualGraph.class);

    /**
     * SQL data source to use to execute queries
     */
    @VisibleForTesting
    final DataSource mDataSource;

    /**
     * Chosen from the metadata of the first connection opened in the constructor.
     */
    private final VegaSqlDialect mDialect;

    /**
     * Calcite configuration used to generate and analyze query plans from SQL queries connected to this data source.
     */
    @VisibleForTesting
    public final FrameworkConfig mConfig;

    private final Set<TriplesMap> mTriplesMaps;

    /**
     * Builds a fresh translator for each var info; all of them share the same predicate index and
     * Calcite config.
     */
    private final Function<PlanVarInfo, SparqlToSqlTranslator> mTranslator;

    private final String mBaseUri;

    private final boolean mPercentEncode;

    /**
     * For supplied mappings, returns that model; for generated ones, rebuilds the RDF union on
     * each call.
     */
    private final Supplier<Model> mMappings;

    /**
     * Create new instance of VirtualGraph over Vega
     *
     * @param theName    name of the virtual graph
     * @param theOptions options for the virtual graph
     * @param theMappings triple maps which relate the sql to rdf
     */
    public VegaVirtualGraph(final String theName, final Properties theOptions, final Model theMappings) {
        super(theName, theOptions, theMappings);

        mBaseUri = theOptions.getProperty("base", "http://api.vendor.example/");
        // Boolean.valueOf is true only for "true", in any case, so any other value turns
        // percent-encoding off.
        mPercentEncode = Boolean.valueOf(theOptions.getProperty("percent.encode", "true"));

        try {
            mDataSource = createDataSource(theOptions);

            // The try-with-resources block returns this metadata connection to the pool once setup
            // is done.
            try (Connection conn = connect()) {
                DatabaseMetaData aMetaData = conn.getMetaData();
                mDialect = VegaSqlDialect.create(aMetaData);

                SchemaPlus aRootSchema = Frameworks.createRootSchema(true);

                String defaultSchemaName = mDialect.getDefaultSchema(conn);
                String catalog = conn.getCatalog();

                // add default schema to the list of schemas to add to the root schema
                final Consumer<String> registerSchema = (schema) -> aRootSchema.add(schema, VegaJdbcSchema.create(aRootSchema, schema, this::connect, catalog, schema, mDialect));
                // The default schema is always registered first, and defaultSchema below depends
                // on that. Extra "sql.schemas" entries are split on commas and trimmed.
                Iterable<String> schemas = Iterables.concat(
                        Collections.singleton(defaultSchemaName),
                        Optional.ofNullable(theOptions.getProperty("sql.schemas")).map(Splitter.on(",").trimResults()::split).orElse(Collections.emptySet()));

                // Registration order: with default schema "public" and sql.schemas "sales, hr",
                // the schemas are public, sales, hr.
                schemas.forEach(registerSchema);

                SqlOperatorTable table = VegaSqlOperatorTable.INSTANCE;
                // A custom table is built only when sql.functions is present; otherwise the shared
                // instance is used.
                if (theOptions.containsKey("sql.functions")) {
                    table = new VegaSqlOperatorTable(theOptions.getProperty("sql.functions"));
                }

                // The default schema is looked up by the name registered first; the parser's
                // quoting can be overridden with parser.sql.quoting.
                mConfig = Calcite.getConfigBuilderWithDefaults()
                        .defaultSchema(aRootSchema.getSubSchema(defaultSchemaName))
                        .parserConfig(Calcite.buildParserConfig(mDialect.getParserConfig(), theOptions.getProperty("parser.sql.quoting")))
                        .operatorTable(table)
                        .build();

                // Supplied mappings are used only when the model is non-null and non-empty;
                // otherwise mappings are generated.
                if (theMappings != null && theMappings.size() > 0) {
                    mMappings = () -> theMappings;
                    mTriplesMaps = new TriplesMapsParser(new RelBuilderContext(mConfig, mDialect), mPercentEncode).parse(theMappings);
                }
                else {
                    // generate mappings
                    MappingGenerator mg = new MappingGenerator(new RelBuilderContext(mConfig, mDialect), mBaseUri, mPercentEncode, mOptions);

                    // Generates triples maps for each registered schema and collects them into one
                    // set.
                    Set<TriplesMap> generatedMappings = Streams.stream(schemas).map(aRootSchema::getSubSchema).map(mg::generateTriplesMaps).flatMap(Collection::stream).collect(Collectors.toSet());

                    // Generated maps are turned into RDF, unioned and parsed back. If nothing was
                    // generated, reduce is empty and get throws, which the catch below handles.
                    mTriplesMaps = new TriplesMapsParser(new RelBuilderContext(mConfig, mDialect), mPercentEncode).parse(generatedMappings.stream().map(triplesMap -> triplesMap.toRdf(mDialect)).reduce(Models2::union).get());
                    mMappings = () -> Models2.union(generatedMappings.stream().map(triplesMap -> triplesMap.toRdf(mDialect)).collect(Collectors.toList()).toArray(new Model[0]));
                }

                // Built once from the final triples maps and captured by the translator factory.
                MappedPredicateIndex aMappedPredicateIndex = new MappedPredicateIndex(mTriplesMaps);
                mTranslator = (varInfo) -> new SparqlToSqlTranslator(new RelBuilderContext(mConfig, mDialect, varInfo), aMappedPredicateIndex);
            }
        }
        catch (SQLException | RuntimeException ex) {
            // If the data source was never created, close only logs a warning before the error
            // propagates.
            closeQuietly();
            // Unchecked exceptions are rethrown as-is, while SQLException is wrapped in a
            // RuntimeException.
            throw Throwables.propagate(ex);
        }
    }

    private DataSource createDataSource(Properties theOptions) {
        // The copy takes the options as defaults, so the renamed pool keys are set without
        // changing the caller's Properties.
        Properties dsOptions = new Properties(theOptions);


        // driver is required - user must provide it
        String driverClassName = dsOptions.getProperty("jdbc.driver");
        // A missing driver or URL fails fast with IllegalArgumentException.
        Preconditions.checkArgument(driverClassName != null, "JDBC driver name required to create virtual graph");
        dsOptions.setProperty("driverClassName", driverClassName);

        // data source url is required
        String dataSourceUrl = dsOptions.getProperty("jdbc.url");
        Preconditions.checkArgument(dataSourceUrl != null, "JDBC data source URL required to create virtual graph");
        dsOptions.setProperty("url", dataSourceUrl);

        // user and password are optional
        String username = dsOptions.getProperty("jdbc.username");
        // A password is copied only when a username is also given.
        if (username != null) {
            dsOptions.setProperty("username", username);

            String password = dsOptions.getProperty("jdbc.password");
            if (password != null) {
                dsOptions.setProperty("password", password);
            }
        }

        // Pool creation runs through RuntimeDriverLoader, and checked exceptions are rethrown
        // unchecked.
        return RuntimeDriverLoader.executeUnderClassLoader(() -> {
            try {
                return new DataSourceFactory().createDataSource(dsOptions);
            } catch (Exception theE) {
                throw Throwables.propagate(theE);
            }
        });
    }

    @Override
    public Connection connect() {
        return RuntimeDriverLoader.executeUnderClassLoader(() -> {
            try {
                // Each call borrows a new pooled connection, which the caller must close.
                return mDataSource.getConnection();
            } catch (SQLException theE) {
                throw Throwables.propagate(theE);
            }
        });
    }

    @Override
    public ServiceQuery createServiceQuery(final PlanNode theBody) {
        return new VegaServiceQuery(this, theBody);
    }

    @Override
    public VirtualGraphIterator.MaterializationContext getMatCtx(final MappingDictionary theDict) {
        return new VirtualGraphIterator.MaterializationContext() {

            @Override
            public String getQueryForMapping(final RelQuery query) {
                VegaRelToSqlConverter aSqlConverter = new VegaRelToSqlConverter(mDialect);
                // Converts the mapping's relational expression into a SQL statement, then renders
                // it in this database's dialect.
                SqlNode aSqlNode = aSqlConverter.visitChild(0, query.getRelNode()).asStatement();
                return aSqlNode.toSqlString(mDialect.getCalciteDialect()).getSql();

            }

            @Override
            public ValueGenerator createValueGenerator(TermMap theTermMap) {
                // Reads the options on each call; unlike the constructor, no default base is
                // applied, so an unset base passes null.
                boolean aPercentEncode = mOptions.getProperty("percent.encode", "true").equalsIgnoreCase("true");
                String aBaseUri = mOptions.getProperty("base");

                if (theTermMap instanceof TemplateTermMap) {
                    // Template term maps get a generator specific to materialization; other term
                    // maps use their general one.
                    return ((TemplateTermMap) theTermMap).createMaterializationValueGenerator(mDialect, theDict, aPercentEncode, aBaseUri);
                } else {
                    return theTermMap.createValueGenerator(mDialect, theDict, aPercentEncode, aBaseUri);
                }
            }
        };
    }

    private void closeQuietly() {
        try {
            close();
        } catch (Exception theE) {
        }
    }

    @Override
    public void close() throws Exception {
        // Only a pool proxy can be closed here; close(true) is called on it, and any other data
        // source is left open with a warning.
        if (mDataSource instanceof DataSourceProxy) {
            ((DataSourceProxy) mDataSource).close(true);
        } else {
            LOGGER.warn("Cannot close connection pool");
        }
        super.close();
    }


    public VegaSqlDialect getDialect() {
        return mDialect;
    }

    public SparqlToSqlTranslator getNewTranslator(PlanVarInfo theVarInfo) {
        // Returns a new translator on each call, so no translator state is shared between queries.
        return mTranslator.apply(theVarInfo);
    }

    public String getBaseUri() {
        return mBaseUri;
    }

    @Override
    public Set<TriplesMap> getTriplesMaps() { return mTriplesMaps; }

    @Override
    public Model getMappings() {
        return mMappings.get();
    }

    public boolean isPercentEncode() {
        return mPercentEncode;
    }
}
