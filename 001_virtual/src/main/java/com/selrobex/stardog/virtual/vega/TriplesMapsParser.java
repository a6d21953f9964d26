/*
 * Turns an RDF model holding R2RML mapping statements into TriplesMap objects backed by relational
 * queries. parse passes each statement to a handler chosen by its predicate. Each handler fills a
 * record, keyed by the statement's subject, in one of five maps: triples maps, logical tables,
 * predicate-object maps, term maps or join conditions. After all statements are read, every
 * triples map is validated, which builds its query and joins in parent tables for reference object
 * maps. Failure messages are collected and thrown together, and only then are the triples maps
 * built, because build needs the query and field resolver that validation sets.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.api.StardogMappingVocabulary;
import com.selrobex.stardog.virtual.vega.calcite.RelSqlParser;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import eu.optique.api.mapping.impl.TemplateImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.runtime.CalciteContextException;
import org.apache.calcite.runtime.CalciteException;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleLiteral;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriplesMapsParser {
	private static final Logger LOGGER = LoggerFactory.getLogger(TriplesMapsParser.class);
	private static final R2RMLUtils.RR rr = R2RMLUtils.RR.ontology();
	
	/**
	 * Supplies the parser config, cluster and RelBuilder used to parse table names, SQL views and
	 * field names.
	 */
	private final RelBuilderContext mRelBldCtx;
	/**
	 * Passed through unchanged to every TemplateTermMap built here.
	 */
	private final boolean mTemplatePercentDecode;

	/**
	 * Keyed by R2RML predicate; parse rejects any statement whose predicate has no entry here.
	 */
	private Map<IRI, Consumer<Statement>> handler = new HashMap<>();
	/**
	 * Parse state keyed by the mapping resource that was the statement subject; only withTable
	 * adds entries, and the maps are never cleared, so a second parse call also sees records from
	 * the first.
	 */
	private Map<Resource, ParserTriplesMap> triplesMaps = new HashMap<>();
	private Map<Resource, LogicalTable> logicalTables = new HashMap<>();
	private Map<Resource, ParserPredicateObjectMap> predicateObjectMaps = new HashMap<>();
	private Map<Resource, ParserTermMap> termMaps = new HashMap<>();
	private Map<Resource, JoinCondition> joinConditions = new HashMap<>();
	
	/**
	 * Gives the rr:subject, rr:predicate and rr:object shortcuts a real term map so later code
	 * only deals with term-map references; a fresh blank node per call means two equal constants
	 * become two separate term maps.
	 */
	Resource genConstantTermMap(Value constant) {
		ParserTermMap tm = new ParserTermMap();
		tm.constant = constant;
		BNode gen = Values.bnode();
		termMaps.put(gen, tm);
		return gen;
	}
	
	public TriplesMapsParser(RelBuilderContext theRelBldCtx, boolean templatePercentDecode) {
		mRelBldCtx = theRelBldCtx;
		mTemplatePercentDecode = templatePercentDecode;
		//handlers for each predicate in an R2RML mapping
		
		/* Triples Map Table */
		handler.put(rr.subject, withTriplesMapAndObject(ParserTriplesMap::setConstantSubject));
		// rr:subject and rr:subjectMap both go through setSubjectMapRef, so a triples map that has
		// both fails the one-subject-map check.
		handler.put(rr.subjectMap, withTriplesMapAndObject((tm, subjectMapRef) -> tm.setSubjectMapRef((Resource) subjectMapRef)));
		handler.put(rr.logicalTable, withTriplesMapAndObject((tm, tbl) -> tm.tableRef = (Resource) tbl));
		handler.put(rr.predicateObjectMap, withTriplesMapAndObject((tm, pomRef) -> tm.poms.add((Resource) pomRef)));
		
		/* Logical Table */
		handler.put(rr.sqlQuery, withLogicalTable((lt, q) -> lt.setSqlQuery(q.stringValue())));
		handler.put(rr.tableName, withLogicalTable((lt, q) -> lt.setTableName(q.stringValue())));
		// rr:sqlVersion has no effect on parsing; it is only logged.
		handler.put(rr.sqlVersion, v -> LOGGER.info("SQL Version ignored in triples map: " + v));

		/* Predicate-Object Map */
		handler.put(rr.predicate, withPredicateObjectMap(ParserPredicateObjectMap::setConstantPredicate));
		handler.put(rr.object, withPredicateObjectMap(ParserPredicateObjectMap::setConstantObject));
		handler.put(rr.predicateMap, withPredicateObjectMap((pom, pm) -> pom.predicateMaps.add((Resource) pm)));
		handler.put(rr.objectMap, withPredicateObjectMap((pom, om) -> pom.objectMaps.add((Resource) om)));
		
		/* Term Map */
		handler.put(rr.class_, withTermMap((tm, c) -> tm.classes.add(c)));
		handler.put(rr.template, withTermMap((tm, t) -> tm.templateString = t.stringValue()));
		handler.put(rr.column, withTermMap((tm, col) -> tm.column = col.stringValue()));
		handler.put(rr.constant, withTermMap((tm, constant) -> tm.constant = constant));
		handler.put(rr.parentTriplesMap, withTermMap((tm, parent) -> tm.parent = (Resource) parent));
		handler.put(rr.joinCondition, withTermMap((tm, cond) -> tm.joinConditionRefs.add((Resource) cond)));
		handler.put(rr.termType, withTermMap((tm, termType) -> tm.termType = (IRI) termType));
		handler.put(rr.datatype, withTermMap((tm, dataType) -> tm.dataType = (IRI) dataType));
		// setLanguage accepts either a plain tag or a braced column reference.
		handler.put(rr.language, withTermMap((tm, lang) -> tm.setLanguage(lang.stringValue())));

		/* Misc unused handlers */
		handler.put(rr.graph, gm -> LOGGER.info("R2RML graph predicate ignored"));
		handler.put(rr.graphMap, gm -> LOGGER.info("R2RML graphMap predicate ignored"));
		handler.put(rr.inverseExpression, expr -> LOGGER.info("R2RML inverseExpression predicate ignored"));
		
		/* stardog extensions */
		handler.put(StardogMappingVocabulary.INSTANCE.UNIQUE_BNODE, withTermMap((tm, val) -> tm.uniqueBnode = Boolean.parseBoolean(val.stringValue())));

		/* Join Conditions */
		handler.put(rr.child, withJoinCondition((jc, c) -> jc.child = c.stringValue()));
		handler.put(rr.parent, withJoinCondition((jc, p) -> jc.parent = p.stringValue()));

		/* RDF Types */
		handler.put(StardogValueFactory.RDF.TYPE, s -> {});
	}

	/*
		TRIPLES MAP
	 */

	class ParserTriplesMap {
		/**
		 * The subject resource of the rr statements; used in error messages.
		 */
		Resource id;
		Resource tableRef;
		Resource subjectMapRef;
		Set<Resource> poms = new HashSet<>();
		/**
		 * Set by buildQuery; resolves a field name against this triples map's logical table and
		 * appends the table's field list to any not-found error.
		 */
		private Function<String, FieldRef> mFieldResolver;
		/**
		 * RefObjectMap resource mapped to the parent subject map as compiled against the joined
		 * query; build takes these in place of building the RefObjectMap itself.
		 */
		private Map<Resource, PrimitiveTermMap> mCompiledRefObjectMaps = new HashMap<>();
		/**
		 * Stays null until buildQuery finishes without failures; build refuses to run while it is
		 * null.
		 */
		private RelQuery mQuery;

		public ParserTriplesMap(Resource theId) {
			id = theId;
		}

		void setConstantSubject(Value subject) {
			setSubjectMapRef(genConstantTermMap(subject));
		}

		void setSubjectMapRef(Resource subjectMap) {
			// A second subject map throws IllegalStateException at parse time instead of becoming
			// a collected validation message.
			Preconditions.checkState(subjectMapRef == null, "More than one subject map for triples map " + id);
			this.subjectMapRef = subjectMap;
		}

		LogicalTable getTable() {
			LogicalTable table = logicalTables.get(tableRef);
			// Fails if the rr:logicalTable reference names no resource that got an rr:sqlQuery or
			// rr:tableName.
			Preconditions.checkState(table != null && table.relNode != null, "Table must be provided");
			return table;
		}

		/**
		 * Builds the query from the logical table of this triples map.
		 * For each RefObjectMap the parent triples map's table is joined in on the join conditions,
		 * and the parent subject map is compiled against the joined query.
		 * @return the validation failures, empty if there are none
		 */
		Stream<String> buildQuery() {
			final RelNode childRelNode = getTable().relNode;
			RelNodeToRelQuery childWrapper = new RelNodeToRelQuery(mRelBldCtx);
			// The visitor walks the table's relational tree; buildQuery then yields the RelQuery
			// that each RefObjectMap join extends.
			childRelNode.accept(childWrapper);
			RelQuery accumulator = childWrapper.buildQuery();
			// Appends the row type's field names to a resolution error, e.g. "...; input fields
			// are: [ID, NAME]", so the user sees what the table offers.
			BiFunction<Function<String, FieldRef>, RelDataType, Function<String, FieldRef>> wrapFieldResolveWithErrorMessage = (resolver, rowType) ->
					(fieldString) -> {
						try {
							return resolver.apply(fieldString);
						} catch (IllegalArgumentException fieldNotFoundEx) {
							throw new IllegalArgumentException(fieldNotFoundEx.getMessage()
									+ "; input fields are: [" + Joiner.on(", ").join(rowType.getFieldNames())
									+ "]");
						}
					};
			// Each field string is parsed as a SQL identifier first, so qualified or quoted names
			// reach resolveField as their name parts.
			mFieldResolver = wrapFieldResolveWithErrorMessage.apply(
					Functional.compose(childWrapper::resolveField, f -> parseField(f).names), childRelNode.getRowType());

			//joins via refobjectmaps
			Set<Pair<Resource, ParserTermMap>> refObjectMaps = poms
					.stream().map(predicateObjectMaps::get)
					/* Get all RefObjectMap term maps out of POMs */
					.flatMap(ppom -> ppom.objectMaps.stream()
							.map(omRsrc -> Pair.createFromFirst(omRsrc, termMaps::get))
							.filter(p -> p.second.isRefObjectMap()))
					.collect(Collectors.toSet());
			// Each RefObjectMap adds at most one join to the accumulator, so a triples map with
			// two joined RefObjectMaps ends up as child joined with parent A, then with parent B.
			for (Pair<Resource, ParserTermMap> refObjectMap : refObjectMaps) {
				Resource rsrc = refObjectMap.first;
				ParserTermMap tm = refObjectMap.second;
				ParserTriplesMap parentTriplesMap = triplesMaps.get(tm.parent);
				if (parentTriplesMap == null || logicalTables.get(parentTriplesMap.tableRef) == null) {
					// Returning here stops at the first broken RefObjectMap and leaves mQuery
					// null.
					return Stream.of("Parent triples map " + tm.parent + " is not defined or has no logical table");
				}
				ParserTermMap parentSubj = termMaps.get(parentTriplesMap.subjectMapRef);
				LogicalTable parentTable = logicalTables.get(parentTriplesMap.tableRef);
				RelNode parentRelNode = parentTable.relNode;
				// The parent query is rebuilt from the parent's tree for every RefObjectMap, so
				// two RefObjectMaps to the same parent join two separate copies of it.
				RelNodeToRelQuery parentWrapper = new RelNodeToRelQuery(mRelBldCtx);
				parentRelNode.accept(parentWrapper);
				RelQuery parentQuery = parentWrapper.buildQuery();

				Function<String, FieldRef> parentFieldResolver = wrapFieldResolveWithErrorMessage.apply(
						Functional.compose(parentWrapper::resolveField, fieldString -> parseField(fieldString).names),
						parentRelNode.getRowType());

				Map<String, FieldRef> parentFieldNameToFr = new HashMap<>();

				// resolve the join condition fields, parent fields against the parent table and child fields against this one
				Map<FieldRef, FieldRef> parentToChildJcs;
				try {
					// Parent fields resolve against the parent table and child fields against this
					// table; either failure ends the whole RefObjectMap with one message.
					parentToChildJcs = tm.joinConditionRefs.stream().map(joinConditions::get).peek(jc -> {
						parentFieldNameToFr.put(jc.parent, parentFieldResolver.apply(jc.parent));
					}).map(jc -> Pair.create(parentFieldResolver.apply(jc.parent), mFieldResolver.apply(jc.child)))
							.collect(Pair.toMap());
				} catch (IllegalArgumentException ex) {
					return Stream.of(ex.getMessage());
				}

				//bind JC so refobjectmap can be resolved properly upstream
				int tmpVarNum = 0;
				// Each join condition binds one shared variable to the child column in the
				// accumulator and to the parent column in the parent query; conditions
				// (P.ID=C.PID) and (P.K=C.K) get variables 0 and 1.
				for (Map.Entry<FieldRef, FieldRef> jc : parentToChildJcs.entrySet()) {
					Variable newVar = Expressions.variable(tmpVarNum++);
					accumulator = accumulator.bind(newVar, new ColumnTermMap(jc.getValue()), true)
							.orElseThrow(IllegalStateException::new);
					parentQuery = parentQuery.bind(newVar, new ColumnTermMap(jc.getKey()), true).get();
				}
				
				//validate the parent subject map first so its error messages are reported
				List<String> validationFailures = parentSubj.validate(parentFieldResolver, true).collect(Collectors.toList());
				if (!validationFailures.isEmpty()) {
					return validationFailures.stream();
				}
				// Variable -1 cannot clash with the non-negative join variables, so after the join
				// the parent subject map can be read back by that variable, rewritten for the
				// joined query.
				parentQuery = parentQuery.bind(Expressions.variable(-1), parentSubj.build(parentFieldResolver, true))
						.orElseThrow(IllegalStateException::new);

				// Without join conditions there is no join: the parent subject map is compiled
				// against this table's resolver, so its fields must exist in the child table.
				if (parentToChildJcs.isEmpty()) {
					mCompiledRefObjectMaps.put(rsrc, parentSubj.build(mFieldResolver, true));
					continue;
				}

				//do our joins
				RelQuery joined = accumulator.join(parentQuery)
						.orElseThrow(() -> new IllegalArgumentException("Failed to join "
								+ getTable().tableString + " to " + parentTable.tableString));

				// The cast assumes the binding read back for variable -1 is a PrimitiveTermMap.
				mCompiledRefObjectMaps.put(rsrc, (PrimitiveTermMap) joined.getRawVarBindings().get(Expressions.variable(-1)));


				// Clear out the bindings so the table can be joined against by other refobjectmaps
				accumulator = joined.clearBindings();
				if (LOGGER.isDebugEnabled()) {
					accumulator.toString();
				}
			}
			mQuery = accumulator;

			return Stream.empty();
		}

		TriplesMap build() {
			// validate must have run first, since it calls buildQuery and sets both mQuery and
			// mFieldResolver.
			Preconditions.checkState(mQuery != null, "TriplesMap must be validated before being built");
			
			// Built with isSubjectMap false, so a predicate or object map carrying rr:class throws
			// here.
			Function<Resource, PrimitiveTermMap> termMapRefToTermMap = ref -> 
					termMaps.get(ref).build(mFieldResolver, false);
					
			SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateToObjectMaps = HashMultimap.create();
			// Within one predicate-object map every predicate map is paired with every object map:
			// 2 predicate maps and 3 object maps give 6 pairs.
			poms.stream().map(predicateObjectMaps::get)
					.flatMap(ppom -> Sets.cartesianProduct(ppom.predicateMaps, ppom.objectMaps).stream()) //full cross product of predicate maps and object maps
					.map(listPair -> Pair.create(listPair.get(0), listPair.get(1)))
					.map(poRefPair ->  {
						PrimitiveTermMap predTm = termMapRefToTermMap.apply(poRefPair.first);
						// RefObjectMaps must take the compiled version, because building one
						// directly fails its parent == null check.
						if (mCompiledRefObjectMaps.containsKey(poRefPair.second)) {
							return Pair.create(predTm, mCompiledRefObjectMaps.get(poRefPair.second));
						}
						return Pair.create(predTm, termMapRefToTermMap.apply(poRefPair.second));
					}).forEach(Pair.pairBiConsumer(predicateToObjectMaps::put));
			
			ParserTermMap parserSubjectMap = termMaps.get(subjectMapRef);
			// Each rr:class on the subject map becomes a constant rdf:type predicate with the
			// class as constant object.
			parserSubjectMap.classes.forEach(c -> predicateToObjectMaps.put(new ConstantTermMap(StardogValueFactory.RDF.TYPE), new ConstantTermMap(c)));
			PrimitiveTermMap subjectMap = parserSubjectMap.build(mFieldResolver,true);
			return new TriplesMap(mQuery, subjectMap, predicateToObjectMaps);
		}

		Stream<String> validate() {
			// These checks throw NullPointerException straight out of parse rather than joining
			// the collected messages.
			Preconditions.checkNotNull(tableRef, "Logical table required for triples map " + id);
			Preconditions.checkNotNull(subjectMapRef, "Subject map missing for triples map " + id);
			Preconditions.checkNotNull(termMaps.get(subjectMapRef), "Subject map dangling reference for triples map " + id);
			// Computed eagerly, so a subject map with none of column, constant, template or parent
			// throws here.
			String smString = termMaps.get(subjectMapRef).simpleString();
			// Prefixes each failure with the subject map, resource, table and error on separate
			// lines.
			UnaryOperator<String> tmErrDecorator = tmErr -> String.format("Invalid mapping for triples map with subject=%s" +
                            "\n\tresource=%s\n\ttable=%s\n\tError=%s",
				smString, id, getTable().tableString, tmErr);
			// Must run before the concat arguments below, because the subject map validation
			// executes at once and needs the mFieldResolver that buildQuery sets.
			Stream<String> romFailures = buildQuery();
			return Streams.concat(
					romFailures,
					termMaps.get(subjectMapRef).validate(mFieldResolver, true),
					poms.stream()
						.map(predicateObjectMaps::get)
						.flatMap(ppom -> ppom.validate(mFieldResolver))
				).map(tmErrDecorator);
		}
	}

	/*
		LOGICAL TABLE
	 */

	class LogicalTable {
		/**
		 * Shown in error messages: the SQL text with newlines flattened, or the table name as
		 * given.
		 */
		String tableString;
		RelNode relNode;

		void setSqlQuery(String sqlQuery) {
			// Parsing happens while statements are handled, so a bad view query stops parse right
			// away, before any validation.
			this.relNode = parseTableOrView(
					() -> new RelSqlParser(
						mRelBldCtx.getConfig(), mRelBldCtx.getCluster()).parseToRelNode(sqlQuery)
					, () -> String.format("Unable to parse R2RML view query [[%s]]", sqlQuery)
				);
			this.tableString = sqlQuery.replaceAll("\n", " ");
		}

		void setTableName(String tableName) {
			this.relNode = parseTableOrView(
					(() -> {
						// The name is parsed as an expression and must be a plain or qualified
						// identifier, e.g. SCHEMA.TABLE, whose name parts are passed to scan.
						SqlNode n = SqlParser.create(tableName,
								mRelBldCtx.getConfig().getParserConfig()).parseExpression();
						if (n.getKind() == SqlKind.IDENTIFIER) {
							return mRelBldCtx.mRelBuilder.scan(((SqlIdentifier)n).names).build();
						}
						throw new ValidationException("Identifier expected, " + n);
					}), () -> String.format("Unable to parse table name [[%s]]", tableName)
			);
			this.tableString = tableName;
		}

		/**
		 * Rewrites Calcite parse and validation errors into an IllegalArgumentException whose
		 * message starts with errMsg and keeps the most useful part of the cause.
		 */
		private RelNode parseTableOrView(ParserAction action, Supplier<String> errMsg) {
			try {
				return action.get();
			} catch (SqlParseException | ValidationException | CalciteException ex) {
				StringBuilder aMessage = new StringBuilder(errMsg.get());
				aMessage.append(": ");
				// Unknown-function errors lose the Calcite exception class prefix and get a hint
				// about registering custom functions.
				if (ex.getMessage().contains("No match found for function signature")) {
					aMessage.append(ex.getMessage()
							.replaceAll("^org\\.apache\\.calcite\\.runtime\\.CalciteContextException: ", ""))
							.append(". Custom functions can be registered using the sql.functions property in the " +
									"virtual graph configuration.");
				} else if (ex.getMessage().matches("(?s).*Encountered \"(?i:left|right)\".*")) {
					aMessage.append(ex.getMessage().replaceAll("(?s)\n.*", ""))
						.append("\nThe LEFT() and RIGHT() SQL functions must be quoted in mapping queries. e.g. SELECT \"LEFT\"(x, 1)");
				} else if (ex.getMessage().startsWith("Encountered ")) {
					aMessage.append(ex.getMessage().replaceAll("(?s)\n.*", ""));
				} else if (ex.getCause() instanceof CalciteContextException) {
					aMessage.append(ex.getCause().getMessage());
				} else {
					aMessage.append(ex.getMessage());
				}
				IllegalArgumentException newEx = new IllegalArgumentException(aMessage.toString());
				// The original exception is attached only when debug logging is on.
				if (LOGGER.isDebugEnabled()) {
					newEx.addSuppressed(ex);
				}
				throw newEx;
			} catch (RelConversionException theE) {
				throw new IllegalArgumentException(theE);
			}
		}
	}

	/*
		PREDICATE-OBJECT MAP
	 */

	class ParserPredicateObjectMap {
		/**
		 * Term map resources; rr:predicate and rr:object constants add generated ones beside any
		 * explicit references.
		 */
		Set<Resource> predicateMaps = new HashSet<>();
		Set<Resource> objectMaps = new HashSet<>();

		void setConstantPredicate(Value constant) {
			predicateMaps.add(genConstantTermMap(constant));
		}

		void setConstantObject(Value constant) {
			objectMaps.add(genConstantTermMap(constant));
		}

		Stream<String> validate(Function<String, FieldRef> fieldResolver) {
			// An empty side throws IllegalStateException instead of returning a message.
			Preconditions.checkState(predicateMaps.size() > 0 && objectMaps.size() > 0,
					"Predicate and object maps are required for each predicate object map");
			// Checks run with isSubjectMap false; RefObjectMaps yield nothing here, since their
			// fields are checked in buildQuery.
			Function<Set<Resource>, Stream<String>> validateTmSet = tms -> tms.stream()
					.map(termMaps::get)
					.flatMap(tm -> tm.validate(fieldResolver, false));
			return Stream.concat(validateTmSet.apply(predicateMaps), validateTmSet.apply(objectMaps));
		}
	}

	/*
		TERM MAP
	 */

	class ParserTermMap {
	    private final String ERR_MSG = "Only one of column/constant/template/parent may be specified for a given term map";
		/**
		 * Values of rr:class; only accepted when the map is built as a subject map.
		 */
		Set<Value> classes = new HashSet<>();
		String templateString;
		boolean uniqueBnode = false;
		String column;
		Value constant;
		IRI termType;
		IRI dataType;
		Resource parent;
		Set<Resource> joinConditionRefs = new HashSet<>();
		/**
		 * A nested term map holding either a language column or a constant language literal; only
		 * column term maps use it.
		 */
		ParserTermMap lang;

		boolean isRefObjectMap() {
			return parent != null;
		}

		void setLanguage(String langStr) {
			lang = new ParserTermMap();
			// The whole string must be braced: "{LANG}" becomes column LANG, while "en" or
			// "x{LANG}" become constant literals.
			if (langStr.matches("\\{.*}") ) {
				lang.column = langStr.substring(1, langStr.length() - 1);
			} else {
				lang.constant = Values.literal(langStr);
			}
		}
		
		/**
		 * Returns rr:IRI or rr:BlankNode for those term types, the declared datatype for
		 * rr:Literal or no term type, and null when neither is set; build then picks a default.
		 */
		private IRI computeDatatype() {
			if (termType != null) {
				// A datatype together with a non-literal term type, e.g. rr:IRI plus xsd:int, is
				// rejected.
				if (dataType != null && !termType.equals(R2RMLUtils.RR.ontology().Literal)) {
					throw new IllegalArgumentException("Invalid termType/dataType pair: " + termType + " " + dataType);
				}
                if (termType.equals(R2RMLUtils.RR.ontology().IRI)) return R2RMLUtils.RR.ontology().IRI;
                if (termType.equals(R2RMLUtils.RR.ontology().BlankNode)) return R2RMLUtils.RR.ontology().BlankNode;
                if (!termType.equals(R2RMLUtils.RR.ontology().Literal)) throw new IllegalArgumentException("Unknown term type: " + termType);
			}
			return dataType;
		}
		
		PrimitiveTermMap build(Function<String, FieldRef> fieldResolver, boolean isSubjectMap) {
			// RefObjectMaps never reach here; buildQuery compiles their parent subject maps
			// instead.
			Preconditions.checkState(parent == null, "Unexpected rr:RefObjectMap: " + this.simpleString());
			if (!isSubjectMap) {
				Preconditions.checkState(classes.isEmpty(), "Class can only be specified for subject term maps");
			}
			// The branches are tried in order template, column, constant, and each re-checks the
			// others so a map that sets two of them fails with ERR_MSG instead of quietly taking
			// the first.
			if (templateString != null) {
				Preconditions.checkState(column == null, ERR_MSG);
				Preconditions.checkState(constant == null, ERR_MSG);
				Preconditions.checkState(parent == null, ERR_MSG);
				TemplateImpl template = new TemplateImpl(templateString);
				// A template with no {field} reference is rejected, so constant IRIs must be given
				// with rr:constant.
				Preconditions.checkArgument(template.getColumnNames().size() > 0, "Template must reference one or more fields");
				IRI finalDatatype = computeDatatype();
				// With nothing set, a template defaults to an IRI; with rr:Literal and no datatype
				// it becomes xsd:string.
				if (finalDatatype == null) {
					if (R2RMLUtils.RR.ontology().Literal.equals(termType)) {
						finalDatatype = StardogValueFactory.Datatype.STRING.iri();
					} else {
						finalDatatype = R2RMLUtils.RR.ontology().IRI;
					}
				}
				return new TemplateTermMap(template.toString(), fieldResolver, finalDatatype, mTemplatePercentDecode, uniqueBnode);
			} else if (column != null) {
				Preconditions.checkState(templateString == null, ERR_MSG);
				Preconditions.checkState(constant == null, ERR_MSG);
				Preconditions.checkState(parent == null, ERR_MSG);
				Optional<TermMap> langTm = Optional.empty();
				if (lang != null) {
					langTm = Optional.of(lang.build(fieldResolver, false));
				}
				FieldRef fr = fieldResolver.apply(column);
				IRI finalDatatype = computeDatatype();
				// A subject column with no term type becomes an IRI; any other column without a
				// datatype takes one from its SQL type through the JDBC ordinal lookup.
				if (finalDatatype == null && isSubjectMap && termType == null) {
					finalDatatype = R2RMLUtils.RR.ontology().IRI;
				} else if (finalDatatype == null) {
					int jdbcType = fr.getType().getSqlTypeName().getJdbcOrdinal();
					finalDatatype = R2RMLUtils.JDBC_TO_XSD_TYPES.get(jdbcType);
				}
				// A JDBC type with no entry in the lookup falls back to xsd:string.
				if (finalDatatype == null) {
					finalDatatype = StardogValueFactory.Datatype.STRING.iri(); //fall back to string
				}
				return new ColumnTermMap(fr, finalDatatype, langTm);
			} else if (constant != null) {
				Preconditions.checkState(column == null, ERR_MSG);
				Preconditions.checkState(templateString == null, ERR_MSG);
				Preconditions.checkState(parent == null, ERR_MSG);
				//coerce to stardog object if at all possible, keeping a language tag
				if (constant instanceof SimpleLiteral) {
					SimpleLiteral sesameConst = ((SimpleLiteral) constant);
					constant = sesameConst.getLanguage().isPresent()
							? StardogValueFactory.instance().createLiteral(sesameConst.stringValue(), sesameConst.getLanguage().get())
							: StardogValueFactory.instance().createLiteral(sesameConst.stringValue(), sesameConst.getDatatype());
				}
				return new ConstantTermMap(constant);
			}
			// Reached when none of template, column or constant is set; validate turns this into a
			// message.
			throw new IllegalArgumentException(ERR_MSG);
		}

		/**
		 * Picks the first set kind in the order column, constant, template, parent; used only in
		 * error messages.
		 */
		String simpleString() {
			if (column != null) return String.format("COLUMN(%s)", column);
			if (constant != null) return String.format("CONSTANT(%s)", constant.stringValue());
			if (templateString != null) return String.format("TEMPLATE(%s)", templateString);
			if (isRefObjectMap()) return String.format("REFOBJECTMAP(%s)", triplesMaps.get(parent).id);
			throw new IllegalArgumentException("Invalid term map");
		}

		/**
		 * generates build and spits out any resolveField error message associated with term map
		 */
		Stream<String> validate(Function<String, FieldRef> fieldResolver, boolean isSubjectMap) {
			try {
				// Validation is a trial build plus getFieldRefs; only IllegalArgumentException
				// becomes a message, so IllegalStateException from a precondition escapes parse
				// unchanged.
				if (!isRefObjectMap()) build(fieldResolver, isSubjectMap).getFieldRefs();
				return Stream.empty();
			} catch (IllegalArgumentException ex) {
				return Stream.of(ex.getMessage() + "\n\tterm map=" + simpleString());
			}
		}
	}

	/*
		JOIN CONDITION
	 */

	static class JoinCondition {
		/**
		 * Resolved against the parent triples map's table in buildQuery.
		 */
		String parent;
		/**
		 * Resolved against the child (referencing) triples map's table in buildQuery.
		 */
		String child;
	}

	/*
		HANDLER TOOLS
	 */

	Consumer<Statement> withTriplesMapAndObject(BiConsumer<ParserTriplesMap, Value> handler) {
		// Only triples maps keep the subject resource, as their id for error messages.
		return withTable(triplesMaps, x -> new ParserTriplesMap(x), handler);
	}
	
	Consumer<Statement> withLogicalTable(BiConsumer<LogicalTable, Value> handler) {
		return withTable(logicalTables, ignored -> new LogicalTable(), handler);
	}
	
	Consumer<Statement> withPredicateObjectMap(BiConsumer<ParserPredicateObjectMap, Value> handler) {
		return withTable(predicateObjectMaps, ignored -> new ParserPredicateObjectMap(), handler);
	}
	
	Consumer<Statement> withTermMap(BiConsumer<ParserTermMap, Value> handler) {
		return withTable(termMaps, ignored -> new ParserTermMap(), handler);
	}

	Consumer<Statement> withJoinCondition(BiConsumer<JoinCondition, Value> handler) {
		return withTable(joinConditions, ignored -> new JoinCondition(), handler);
	}
	
	<T> Consumer<Statement> withTable(Map<Resource, T> table, Function<Resource, T> ctor, BiConsumer<T, Value> handler) {
		return st -> {
			T instance = table.get(st.getSubject());
			if (instance == null) { 
				instance = ctor.apply(st.getSubject()); 
				table.put(st.getSubject(), instance);
			}
			handler.accept(instance, st.getObject());};
	}
	
	
	/*
		ENTRY POINT
	 */

	public Set<TriplesMap> parse(Model m) {
		// An unknown predicate throws at once, before any validation.
		m.iterator().forEachRemaining(s -> {
			Consumer<Statement> handler = this.handler.get(s.getPredicate());
			if (handler == null) {
				throw new IllegalArgumentException("Unable to parse triples maps using predicate " + s.getPredicate());
			} else {
				handler.accept(s);
			}
		});

		// Every triples map is validated before any is built, so all failures are reported in one
		// exception, separated by newlines.
		List<String> validationFailures = triplesMaps.values().stream().flatMap(ParserTriplesMap::validate).collect(Collectors.toList());
		if (validationFailures.size() > 0) {
			throw new IllegalArgumentException(Joiner.on("\n").join(validationFailures));
		}
		
		return triplesMaps.values().stream().map(ParserTriplesMap::build).collect(Collectors.toSet());
	}
	
	
	/*
		HELP
	 */
	
	SqlIdentifier parseField(String fieldName) {
		try {
			SqlNode n = SqlParser.create(fieldName, mRelBldCtx.getConfig().getParserConfig()).parseExpression();
			if (n.getKind() != SqlKind.IDENTIFIER) {
				throw new IllegalArgumentException("Identifier expected, " + n);
			}
			return (SqlIdentifier) n;
		} catch (SqlParseException theE) {
			throw new IllegalArgumentException("Unable to parse field " + fieldName);
		}
	}

	/**
	 * Lets parseTableOrView take lambdas that throw the checked SQL parse, validation and
	 * conversion exceptions.
	 */
	@FunctionalInterface
	interface ParserAction {
		RelNode get() throws SqlParseException, ValidationException, RelConversionException;
	}
}
