/*
 * Builds a default R2RML-style mapping from a Calcite schema, with one triples map for each table
 * that passes the include/exclude filter. generateTriplesMaps pairs each table name with the
 * schema name and calls generateTriplesMap for it. That method makes a subject template, one
 * predicate-object pair per column, one per foreign key whose parent is included, and an rdf:type
 * pair. Each map is stored in generatedMappings, and foreign-key object maps look up their parent
 * there only when asked, so they resolve only after the parent's map has also been generated.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.vega.calcite.VegaJdbcTable;
import com.selrobex.stardog.virtual.vega.calcite.VegaStatistic;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Table;
import org.apache.calcite.util.ImmutableBitSet;
import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate default mapping from a Calcite Schema backed by a Dialect
 */
public class MappingGenerator {
	private static final Logger LOGGER = LoggerFactory.getLogger(MappingGenerator.class);

	private final RelBuilderContext mRelBldCtx;
	private final String mBaseUri;
	private final boolean mPercentEncode;
	private List<String> mIncludeTables;
	private List<String> mExcludeTables;
	/**
	 * Keyed by (schema name, table name). generateTriplesMap fills it, and the suppliers in
	 * ReferencingTermMap read it later.
	 */
	private Map<Pair<String, String>, TriplesMap> generatedMappings = new HashMap<>();

	public MappingGenerator(RelBuilderContext theRelBldCtx, String theBaseUri,
			boolean thePercentEncode, Properties theOptions) {
		mRelBldCtx = theRelBldCtx;
		mBaseUri = theBaseUri;
		mPercentEncode = thePercentEncode;

		// Each option is null when unset; otherwise it is split on commas plus any following
		// whitespace and uppercased, so "orders, Items" becomes [ORDERS, ITEMS]. Setting both
		// options is rejected below.
		mIncludeTables = parseDelimitedString(theOptions.getProperty("default.mapping.include.tables"));
		mExcludeTables = parseDelimitedString(theOptions.getProperty("default.mapping.exclude.tables"));

		if (mIncludeTables != null && mExcludeTables != null) {
			throw new IllegalArgumentException("Cannot set both default.mapping.include.tables and default.mapping.exclude.tables options");
		}
	}

	private PrimitiveTermMap getSubjectMap(final String tableName, ImmutableBitSet pk, final Map<String, RelDataTypeField> namedFields) {
	    if (pk.cardinality() == 0) {
	      return new TemplateTermMap (
	          String.format("%s%s", VegaEncodeForIri.encodeIriPercentEncoding(tableName),
	              Joiner.on("_").join(
	                  namedFields.entrySet().stream()
	                  .sorted(Comparator.comparingInt(e -> e.getValue().getIndex()))
	                  .map(Map.Entry::getKey)
	                  .map(s -> String.format("{%s}", s))
	                  .collect(Collectors.toList()))),
	          Functional.compose(FieldRef::of0, namedFields::get),
	          R2RMLUtils.RR.ontology().BlankNode,
	          mPercentEncode,
          true);
	    }

	    return new TemplateTermMap (
	        String.format("%s%s/", mBaseUri, VegaEncodeForIri.encodeIriPercentEncoding(tableName))
	        + Joiner.on(";").join(
	            namedFields.entrySet().stream()
	            .filter(e -> pk.get(e.getValue().getIndex()))
	            .sorted(Comparator.comparingInt(e -> e.getValue().getIndex()))
	            .map(Map.Entry::getKey)
	            .map(s -> String.format("%s={%s}",
	                VegaEncodeForIri.encodeIriPercentEncoding(s),
	                s))
	            .collect(Collectors.toList())),
	        Functional.compose(FieldRef::of0, namedFields::get),
	        R2RMLUtils.RR.ontology().IRI,
	        mPercentEncode,
          false
	    );
	}

	/** Generate a default mapping from the schema */
	public Set<TriplesMap> generateTriplesMaps(SchemaPlus schema) {
	  // The (schema, table) pair is the key shared with isTableIncluded and generatedMappings.
	  // Results go into a set, so their order is not kept.
	  Set<TriplesMap> generated =
	      schema.getTableNames().stream()
	      .map(n -> Pair.create(schema.getName(), n))
	      .filter(this::isTableIncluded) // filter out excluded tables
	      .map(tableName -> generateTriplesMap(schema, tableName))
	      .collect(Collectors.toSet());

	  // Only at debug level, each generated map is written as pretty Turtle to System.err.
	  if (LOGGER.isDebugEnabled()) {
    	generated.forEach(triplesMap ->
    	  RDFWriters.write(
    	      triplesMap.toRdf(mRelBldCtx.mDialect),
    	      RDFFormats.PRETTY_TURTLE,
    	      Iterables.concat(Namespaces.DEFAULT, Lists.newArrayList(R2RMLUtils.RR.NAMESPACE)),
    	      System.err)
    	);
	  }

	  return generated;
	}

	/** Generate a single default TriplesMap for the given table (expected to take in a table from the schema returned by generateTriplesMaps)
	 *
	 * Note that the TriplesMaps returned by this method probably do not form a valid R2RML mapping -- generateTriplesMaps must be used instead.
	 */
	public TriplesMap generateTriplesMap(SchemaPlus schema, Pair<String, String> qualTableName) {
    final String tableName = qualTableName.second;
		final Table table = schema.getTable(tableName);
		// The table must be a VegaJdbcTable, otherwise this cast throws
		// ClassCastException.
		final VegaStatistic aStatistic = ((VegaJdbcTable) table).getStatistic();
		// The primary-key bit set holds column indexes; it is compared against each field's
		// getIndex() in getSubjectMap.
		final ImmutableBitSet pk = aStatistic.getPrimaryKey();
		final Map<String, RelDataTypeField> namedFields = RelUtil.namedFields(table.getRowType(mRelBldCtx.mRelBuilder.getTypeFactory()));
		final String tableNameForIris = VegaEncodeForIri.encodeIriPercentEncoding(tableName);
		final PrimitiveTermMap subjectMap = getSubjectMap(tableName, pk, namedFields);
		// The column's JDBC type ordinal is looked up in JDBC_TO_XSD_TYPES. Types with no entry
		// fall back to xsd:string.
		final Function<RelDataTypeField, IRI> getDatatype = f ->
		    Optional.ofNullable(R2RMLUtils.JDBC_TO_XSD_TYPES.get(f.getType().getSqlTypeName().getJdbcOrdinal()))
				.orElse(StardogValueFactory.Datatype.STRING.iri());

		// The multimap is keyed by predicate, and each key holds a set of object maps.
		final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateObjectMaps = HashMultimap.create();

		namedFields.values().forEach(f -> {
		  final String predLocalName = VegaEncodeForIri.encodeIriPercentEncoding(f.getName());

  		final PrimitiveTermMap p =
  		    new ConstantTermMap(Values.iri(mBaseUri, tableNameForIris + "#" + predLocalName));
  		final PrimitiveTermMap o =
  			new ColumnTermMap(FieldRef.of0(f), getDatatype.apply(f));

  		predicateObjectMaps.put(p,o);
		});

		// Foreign keys whose parent table is filtered out are skipped, so no reference points at
		// an unmapped table.
		aStatistic.getForeignKeys().stream()
	    .filter(fk -> isTableIncluded(fk.parentTable))
			.forEach(fk -> {
			// TODO deal with default mapping with cycles
			  BiMap<String, String> childToParent = HashBiMap.create();
			  String predName = new StringBuilder(mBaseUri).append(tableNameForIris).append("#ref-")
			    .append(
			        fk.refs.stream().map(ref -> VegaEncodeForIri.encodeIriPercentEncoding(ref.first)).collect(Collectors.joining(";")))
			    .toString();

			  fk.refs.forEach(ref -> {
				  childToParent.put(ref.first, ref.second);	// we don't expect BiMap violations since fk.refs has no dups
        });
				final PrimitiveTermMap p = new ConstantTermMap(Values.iri(predName));
				// The parent map is fetched from generatedMappings only when the supplier is
				// called. Tables can therefore be generated in any order, as long as every parent
				// has been generated before the supplier is used.
				final PrimitiveTermMap o = new ReferencingTermMap(() -> generatedMappings.get(fk.parentTable), childToParent);
	  		predicateObjectMaps.put(p,o);
			});

		  // Every row is typed with the class IRI base + encoded table.
		  predicateObjectMaps.put(
		      new ConstantTermMap(StardogValueFactory.RDF.TYPE),
		      new ConstantTermMap(Values.iri(mBaseUri, tableNameForIris)));

  		// The logical table is a plain scan of schema.table, built with the shared RelBuilder.
  		TriplesMap triplesMap = new TriplesMap(
  		    RelNodeToRelQuery.wrap(
      			mRelBldCtx,
      			mRelBldCtx.mRelBuilder.scan(Lists.newArrayList(qualTableName.first, qualTableName.second)).build()),
      			subjectMap, predicateObjectMaps);

      // The map must be registered here so that other tables' foreign-key references can find it.
      generatedMappings.put(qualTableName, triplesMap);
  		return triplesMap;
	}

  private boolean isTableIncluded(Pair<String, String> theTable) {
    // The schema part is ignored, and names are compared in uppercase to match the parsed lists. A
    // null include list admits every table, and a null exclude list removes none.
    String aTable = theTable.second.toUpperCase();
    return (mIncludeTables == null || mIncludeTables.contains(aTable)) && (mExcludeTables == null || !mExcludeTables.contains(aTable));
  }

  private static List<String> parseDelimitedString(String theString) {
    return (theString == null) ? null : Arrays.stream(theString.split(",\\s*")).map(String::toUpperCase).collect(Collectors.toList());
  }
}
