package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.vega.calcite.EmptySchema;
import com.selrobex.stardog.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.commons.lang3.mutable.MutableObject;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

/**
 * Translates a property path into a recursive table expression: a base clause unioned with one
 * step joined onto the rows computed so far.
 */
class PropertyPathTranslator {
  private final String START_FIELD_PREFIX;
  private final String END_FIELD_PREFIX;
  private final String TABLE_EXPR_NAME;

  private final RelBuilderContext mRelBldCtx;
  private final Variable mPathStart;
  private final Variable mPathEnd;
  private final RelQuery mPathQuery;

  private final RelDataType mTableExprType;
  private TableExpressionQuery mTableExpr;
  private Map<FieldRef, FieldRef> mPathQueryToIterativeFieldMapping;

  PropertyPathTranslator(RelBuilderContext relBldCtx, RelQuery pathQuery, Variable pathStart, Variable pathEnd) {
    mRelBldCtx = relBldCtx;
    mPathStart = pathStart;
    mPathEnd = pathEnd;
    mPathQuery = pathQuery;

    // Prefixes are normalized the same way the dialect treats unquoted names, so the generated
    // field names match.
    START_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_START_");
    END_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_END_");
    TABLE_EXPR_NAME = mRelBldCtx.normalizeUnquotedFieldName("PP");

    // This also fills mPathQueryToIterativeFieldMapping, which buildRelQuery and
    // scanOverIterativeRelation depend on.
    mTableExprType = buildTableExprType();
  }

  /**
   * Layout is the n start fields at indexes 0..n-1 (PP_START_i), then the n end fields at n..2n-1
   * (PP_END_i), all on input 0. With n = 2, end field 1 sits at index 3.
   */
  private RelDataType buildTableExprType() {
		RelDataTypeFactory.Builder rowType = new RelDataTypeFactory.Builder(mRelBldCtx.getCluster().getTypeFactory());

		List<FieldRef> startFields = mPathQuery.getRawVarBindings().get(mPathStart).getFieldRefs();
		mPathQueryToIterativeFieldMapping = new HashMap<>();

		for (int i = 0; i < startFields.size(); i++) {
			FieldRef f = startFields.get(i);
			RelDataType type = f.getType();

			rowType.add(START_FIELD_PREFIX + i, type);
			mPathQueryToIterativeFieldMapping.put(f, new FieldRef(0, i, type));
		}

		List<FieldRef> endFields = mPathQuery.getRawVarBindings().get(mPathEnd).getFieldRefs();

		// Start and end must bind the same number of columns, otherwise IllegalStateException.
		Preconditions.checkState(startFields.size() == endFields.size());

		for (int i = 0; i < endFields.size(); i++) {
			FieldRef f = endFields.get(i);
			RelDataType type = f.getType();

			rowType.add(END_FIELD_PREFIX + i, type);
			mPathQueryToIterativeFieldMapping.put(f, new FieldRef(0, startFields.size() + i, type));
		}

		return rowType.build();
  }

	RelQuery buildRelQuery(Value startNode, Value endNode, long minLength) {
		// Variable that links the end of already computed paths to the start of the next step.
		final Variable joinVar = Expressions.variable(5820);
		ConjunctiveQuery pathIterator = ConjunctiveQueries.toCq(mRelBldCtx, mPathQuery);
		final ExprTableScan exprTableScan = new ExprTableScan(mRelBldCtx.getCluster(), TABLE_EXPR_NAME, mTableExprType);
		// Scans the table expression itself, which makes the step below recursive.
		RelQuery computedPaths = new ConjunctiveQuery(mRelBldCtx, ImmutableMap.of(), ImmutableList.of(exprTableScan), new FieldConstraints(), ImmutableList.of(), ImmutableSet.of());

		// Create first iteration CQ for computedPaths (which is the source of the ExprTableScan). Just scan the whole path
		// query, relabeling start and end vars

		// replace mPathStart with first iteration P
		computedPaths = computedPaths.bind(mPathStart, pathIterator.getRawVarBindings().get(mPathStart).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)).get();

		// add joinVar as second PP column (bound to the mPathEnd columns)
		computedPaths = computedPaths.bind(joinVar, pathIterator.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)).get();

		// nextIteration is the path query with mPathStart renamed to joinVar, to be joined with computedPaths
		TermMap startTm = pathIterator.getRawVarBindings().get(mPathStart);
		// The next step is the path query with its start renamed to joinVar, so the join connects
		// a computed end to a step start.
		RelQuery nextIteration = pathIterator.unbind(mPathStart).bind(joinVar, startTm).get();

		RelQuery initialIteration = pathIterator;

		// initial iteration is the path query, constrained by a specific start node (if provided)
		if (startNode != null) {
			// Only the base clause is constrained; the recursive step extends from whatever it
			// yields.
			initialIteration = pathIterator.constrain(pathIterator.getRawVarBindings().get(mPathStart), startNode)
				.orElseThrow(() -> new IllegalStateException("Unsatisfiable start node"));
		}

		// TODO complex TMs
		Function<RelQuery, List<RexNode>> fixUpFieldRefs = cq -> RexUtil.fixUp(
			mRelBldCtx.getCluster().getRexBuilder(),
			Lists.newArrayList(Iterables.concat(
				cq.getVarBindings().get(mPathStart).getFieldRefs(),
				cq.getVarBindings().get(mPathEnd).getFieldRefs())),
			Lists.transform(
				cq.getRelNode().getRowType().getFieldList(),
				field -> field.getType()));

		// Each branch is projected to start fields then end fields under the table-expression
		// names, so both union inputs line up.
		Consumer<RelQuery> pushCq = cq ->
			mRelBldCtx.mRelBuilder.push(cq.getRelNode())
				.project(fixUpFieldRefs.apply(cq), mTableExprType.getFieldNames());

		// Order matters: base clause first, then the recursive step; union combines the two top
		// builder entries. PostgreSQL and MySQL drop rows found before under UNION, so their
		// recursion ends on cyclic data; the other databases take UNION ALL only, or, like H2,
		// feed every row of a step back and never end on a cycle. A step whose start never
		// matches an end (no join) leaves the base clause alone.
		pushCq.accept(initialIteration); // push base clause
		computedPaths.join(nextIteration).ifPresent(step -> {
			pushCq.accept(step);
			mRelBldCtx.mRelBuilder.union(mRelBldCtx.getDialect().getDb() != VegaSqlDialect.Db.POSTGRESQL
			                             && mRelBldCtx.getDialect().getDb() != VegaSqlDialect.Db.MYSQL);
		});

		final RelNode tableExpressionQuery = mRelBldCtx.mRelBuilder.build();

		mTableExpr = new TableExpressionQuery(tableExpressionQuery, TABLE_EXPR_NAME, mTableExprType.getFieldNames());

		RelQuery rq = scanOverIterativeRelation(startNode, endNode, exprTableScan);

		// Zero-length paths need the reflexive solution start = end added explicitly.
		if (minLength == 0) {
			rq = addReflexivity(rq, startNode, endNode);
		}
		return rq;
	}

  // TODO do we need to use ValueConverter here?
  private Optional<Stream<Value>> valuesForTemplate(
      Value startNode, TemplateTermMap endVarTermMap,
      List<RelDataTypeField> fields) {

    // Numeric families become decimal literals; new BigDecimal throws NumberFormatException on
    // non-numeric text. A null substring stays null.
    BiFunction<String, RelDataTypeFamily, Value> stringToTypedValue = (extractedString, relFam) -> {
      if (extractedString == null) return null;
      Preconditions.checkArgument(relFam instanceof SqlTypeFamily);
      switch ((SqlTypeFamily) relFam) {
        case NUMERIC:
        case APPROXIMATE_NUMERIC:
        case EXACT_NUMERIC:
        case INTEGER:
          return Values.literal(new BigDecimal(extractedString));
        default:
          return Values.literal(extractedString);
      }
    };

    // The Optional is empty when startNode does not match the template.
    return endVarTermMap.compareTo(startNode)
        .map(
          subst -> {
            // The row is sized to all fields; positions the substitution does not cover stay null.
            List<Value> row = IntStream.range(0, fields.size()).<Value>mapToObj(i -> null).collect(Collectors.toList());
            subst.forEach((fr, val) -> {
              row.set(fr.getIndex(), stringToTypedValue.apply(val, fr.getType().getFamily()));
            });
            return row.stream();
          });
  }

  /**
   * Add inline values clause to the provided rq, which will produce a single solution matching startNode if it
   * matches endVarTermMap.
   *
   * A constant start node is required, and it must be an IRI matching the end variable's term map.
   *
   * If endNode is given, rq is returned unchanged.
   */
  private RelQuery addReflexivity(RelQuery rq, Value startNode, Value endNode) {
	  if (startNode == null) {
		  throw new IllegalArgumentException("Virtual graph queries using zero or more property paths must include a constant start node");
	  }

	  if (endNode != null) return rq;

	  Preconditions.checkArgument(startNode instanceof IRI, "Start node must be an IRI for virtual graph queries using zero or more property paths");

	  final TermMap endVarTermMap = rq.getVarBindings().get(mPathEnd);
	  final List<RelDataTypeField> fields = rq.getRelNode().getRowType().getFieldList();

	  // find a Stream that represents the values we want to inject into the result
	  Stream<Value> values;

	  switch (endVarTermMap.getType()) {
	    case TEMPLATE:
	      values = valuesForTemplate(startNode, (TemplateTermMap) endVarTermMap, fields)
	          .orElseThrow(() -> new IllegalArgumentException("Unmatched template"));
	      break;

	    case COLUMN:
	      values = Stream.of(startNode);
	      break;

      // If no component of the coalescing map yields values, execution falls through into default
      // and throws.
      case OTHER:
        MutableObject<Stream<Value>> valuesRef = new MutableObject<>();

        ((CoalescingTermMap)endVarTermMap).accept(new CoalescingTermMap.Visitor() {
          @Override
          public void visitColumn(ColumnTermMap t) {
            valuesRef.setValue(Stream.of(startNode));
          }

          @Override
          public void visitTemplate(TemplateTermMap t) {
            valuesForTemplate(startNode, t, fields).ifPresent(valuesRef::setValue);
          }
        });

        if (valuesRef.getValue() != null) {
          values = valuesRef.getValue();
          break;
        }

      default:
        throw new IllegalArgumentException("Unsupported predicate mapping in virtual graph property path query: " + endVarTermMap);
	  }

		// The literal row is appended to rq's results with UNION ALL.
		return mRelBldCtx.transformRelNode(rq, rb ->
		  rb.push(ValuesTranslator.buildLiteralSelect(
		    mRelBldCtx, values,
			  Lists.transform(fields, field -> field.getName())))
			.union(true));
  }

  private RelQuery scanOverIterativeRelation(Value startNode, Value endNode, ExprTableScan theExprTableScan) {

	  // A fixed start node is not bound here, because the base clause already constrained it.
	  Optional<RelQuery> cq = Optional.of(new SimpleRelQuery(mRelBldCtx, theExprTableScan, ImmutableMap.of()));

	  if (startNode == null) {
		  cq = cq.flatMap(q -> q.bind(mPathStart, mPathQuery.getRawVarBindings().get(mPathStart).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)));
	  }

	  // A given end node constrains the end columns instead of binding the variable; if
	  // unsatisfiable, the empty query is returned.
	  if (endNode == null) {
		  cq = cq.flatMap(q -> q.bind(mPathEnd, mPathQuery.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)));
	  } else {
		  // TODO Might be better to only constrain this after the computation (will reduce size of intermediate
		  // results)
		  cq = cq.flatMap(q -> q.constrain(mPathQuery.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get), endNode));
	  }

	  return cq.orElseGet(ConjunctiveQueries.emptySupplier(mRelBldCtx));
  }

  TableExpressionQuery getTableExpr() {
    Preconditions.checkState(mTableExpr != null, "Table expression is only available after buildRelQuery() is called");
    return mTableExpr;
  }

	/**
	 * Refers to the table expression only by name and row type; the table belongs to EmptySchema
	 * and carries no traits.
	 */
	static class ExprTableScan extends TableScan {
    protected ExprTableScan(RelOptCluster cluster, String tableName, RelDataType rowType) {
      super(cluster, RelTraitSet.createEmpty(), new RelOptAbstractTable(EmptySchema.INSTANCE, tableName, rowType) {});
    }
  }
}
