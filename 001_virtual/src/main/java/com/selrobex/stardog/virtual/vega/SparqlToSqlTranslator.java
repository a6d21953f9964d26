/*
 * Translates a SPARQL query plan tree into a relational query, built with Calcite's RelBuilder,
 * together with a map from each SPARQL variable to the term map that produces its values. The
 * class is a plan visitor: most visits first visit their argument, read the result left in
 * mRelQuery, build on it and store the new result back in mRelQuery. An empty result is passed
 * upward unchanged by most operators. The union strategy is shared state in the builder context
 * that hint nodes switch and restore. A property path also sets a table expression, which
 * translate wraps around the finished query before optimizing it and producing the SQL query.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.StardogValueFactory.Datatype;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.stardog.plan.BasePlanNodeVisitor;
import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.DistinctPlanNode;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.GroupPlanNode;
import com.selrobex.stardog.plan.HintNode;
import com.selrobex.stardog.plan.JoinPlanNode;
import com.selrobex.stardog.plan.OrderPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.ProjectionElement;
import com.selrobex.stardog.plan.ProjectionExpression;
import com.selrobex.stardog.plan.ProjectionPlanNode;
import com.selrobex.stardog.plan.PropertyPathPlanNode;
import com.selrobex.stardog.plan.ReducedPlanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.SlicePlanNode;
import com.selrobex.stardog.plan.UnionPlanNode;
import com.selrobex.stardog.plan.ValuesPlanNode;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.plan.optimizer.ScopeCollapse;
import com.selrobex.stardog.plan.util.PlanNodeVarReplacer;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.vega.RelUnions.UnionStrategy;
import com.selrobex.stardog.virtual.vega.calcite.FilterJoinRule;
import com.selrobex.stardog.virtual.vega.calcite.TableExpressionQuery;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.openrdf.model.Value;

import static com.selrobex.common.base.Pair.create;
import static com.selrobex.stardog.plan.TransformingPlanNodeVisitor.transform;
import static com.selrobex.stardog.plan.filter.Expressions.variable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Iterables.getLast;

/**
 * Visitor whose translate entry point collapses scopes, visits the plan and turns the resulting
 * relational query into a SolutionBindingSqlQuery. Plan node types without an override are
 * rejected.
 */
public class SparqlToSqlTranslator extends BasePlanNodeVisitor {

    /**
     * Shared builder context: it holds the RelBuilder stack, the SQL dialect and the current union
     * strategy, and it is used by every visit and by the helper translators.
     */
    private final RelBuilderContext mRelBldCtx;

    /**
     * Used by ScanMapper to map the triple-pattern scans of a scope node to tables.
     */
    private final MappedPredicateIndex mMappedPredicateIndex;

    /**
     * Set by the property path visit. Only one is allowed per translation, and translate places
     * the rest of the query inside it as its body.
     */
    private TableExpressionQuery mTableExpr;

    /**
     * Result of the node visited most recently. Each visit overwrites it, so a caller must read it
     * right after the child's accept and before the next accept.
     */
    @VisibleForTesting
    RelQuery mRelQuery;

    public SparqlToSqlTranslator(RelBuilderContext theRelBldCtx, MappedPredicateIndex theMappedPredicateIndex) {
        mRelBldCtx = theRelBldCtx;
        mMappedPredicateIndex = theMappedPredicateIndex;
    }

    public SolutionBindingSqlQuery translate(PlanNode theNode) {
        // Convenience overload that uses a fixed base URI and turns percent-encoding on.
        return translate(theNode, "http://testing-only/", true);
    }

    public SolutionBindingSqlQuery translate(PlanNode theNode, String theBaseUri, boolean thePercentEncode) {
        // Cleared so that a table expression from an earlier translation on the same instance is
        // not wrapped around this query.
        mTableExpr = null;
        // Scopes are collapsed first. The root's visit leaves the translated query in mRelQuery,
        // or throws if a node is not supported.
        ScopeCollapse.collapse(theNode).accept(this);
        // A null or empty result, or one without a relational node, means no SQL is produced.
        if (mRelQuery == null || mRelQuery.getRelNode() == null || mRelQuery.isEmpty()) {
            return null;
        }
        // With a property path, the whole translated query becomes the body of the table
        // expression and is optimized through the overload that takes a boolean flag. Without one,
        // the plain optimize call is used.
        if (mTableExpr != null) {
            mTableExpr.setBody(mRelQuery.getRelNode());
            mRelQuery = mRelQuery.replaceRelNode(mTableExpr);
            mRelQuery = mRelBldCtx.optimize(mRelQuery, false);
        } else {
            mRelQuery = mRelBldCtx.optimize(mRelQuery);
        }
        return SolutionBindingSqlQuery.create(mRelBldCtx, mRelQuery, theBaseUri, thePercentEncode);
    }

    /**
     * Callback handed to LeftJoinTranslator so it can translate each side of a join with this same
     * visitor and get its result.
     */
    private RelQuery singleTranslate(PlanNode theNode) {
        theNode.accept(this);
        return mRelQuery;
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        throw new IllegalArgumentException("Cannot translate plan node of type " + theNode.getClass());
    }

    @Override
    public void visitJoin(JoinPlanNode theNode) {
        // Only left outer joins are handled here. Any other join type fails the checkState with an
        // IllegalStateException.
        checkState(theNode.getOuterType().isLeftOuter());
        mRelQuery = LeftJoinTranslator.translate(mRelBldCtx, this::singleTranslate, theNode);
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        // Because multiplexed projections are rejected, only the first projection expression is
        // read.
        checkArgument(!theNode.getProjection().isMultiplexed(),
                      "Multiplexed projection not supported");

        theNode.getArg().accept(this);

        if (mRelQuery.isEmpty()) {
            return;
        }

        // Holds the bindings after projection. Projection targets are bound either to the
        // argument's term map or to a constant.
        Map<Variable, TermMap> aNewVarBindings = new TreeMap<>();

        ProjectionExpression aElements = theNode.getProjection().iterator().next();
        for (ProjectionElement aElement : aElements) {
            Expression aProjectionSource = aElement.getProjectionSource();
            Variable v = variable(aElement.getProjectionTarget());
            // A projected variable that the argument does not bind is dropped. For example,
            // projecting ?x over an argument that binds only ?y adds no entry for ?x.
            if (aProjectionSource instanceof Variable) {
                TermMap source = mRelQuery.getVarBindings().get(aProjectionSource);
                if (source != null) {
                    aNewVarBindings.put(v, checkNotNull(source));
                }
            } else if (aProjectionSource instanceof Constant) {
                // A constant projection source may be any value: a literal, an IRI or a blank node.
                Value l = ((Constant) aProjectionSource).getValue();
                aNewVarBindings.put(v, new ConstantTermMap(l));
            }
        }

        //no changes to bindings => no projection needed => just return RelQuery
        if (aNewVarBindings.equals(mRelQuery.getVarBindings())) {
            return;
        }

        // The relational node is kept as it is, and only the variable bindings are renamed or
        // narrowed.
        mRelQuery = new SimpleRelQuery(mRelBldCtx,
                                       mRelQuery.getRelNode(),
                                       aNewVarBindings);

    }

    @Override
    public void visit(ScopeNode theNode) {

        // The stream is lazy. Each joined child is visited only when reduce consumes it, and the
        // mapping returns the mRelQuery that its accept just set.
        Stream<RelQuery> aJoinedNodes = StreamSupport.stream(theNode.getJoined().spliterator(), false)
                                                     .map(n -> {
                                                         n.accept(this);
                                                         return mRelQuery;
                                                     });

        if (Iterables.isEmpty(theNode.getScans())) {
            // With no scans, the joined children are folded with join and no identity. If there
            // are also no joined children, get throws.
            mRelQuery = aJoinedNodes.reduce(mRelBldCtx::join).get();
        } else {
            ScanMapper aScanMapper = new ScanMapper(mRelBldCtx, mMappedPredicateIndex);

            aScanMapper.mapScans(theNode.getScans());

            RelQuery aScansJoin = aScanMapper.getQuery();

            // If the scans translate to an empty query, the stream is never consumed, so the
            // joined children are not translated at all.
            mRelQuery = aScansJoin.isEmpty() ? aScansJoin : aJoinedNodes.reduce(aScansJoin, mRelBldCtx::join);
        }
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        acceptWithEmbeddedUnions(theNode.getArg());
        if (mRelQuery.isEmpty()) {
            return;
        }

        // The argument's result, built with embedded unions, is turned into the grouped and
        // aggregated query.
        mRelQuery = new AggregateTranslator(mRelBldCtx,
                                            theNode.getGroupVars(),
                                            theNode.getAggregates(),
                                            mRelQuery).translate();
    }

    /**
     * Distinct, grouping and paths compare whole rows, so unions below must put a variable's values
     * from both sides in the same columns: the embedded strategy does, the coalesced one does not.
     * The wrapping hint node applies it to the subtree and then restores the previous strategy.
     */
    private void acceptWithEmbeddedUnions(PlanNode theNode) {
        // The strategy is passed through a hint property and read back by the HintNode visit
        // below.
        EnhancedProperties aProps = new EnhancedProperties();
        aProps.put("vg.union.strategy", UnionStrategy.EMBEDDED);
        PlanNodes.hint(theNode, aProps).accept(this);
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        theNode.getLeft().accept(this);
        // The left result is saved because visiting the right side overwrites mRelQuery.
        RelQuery aLeft = mRelQuery;
        theNode.getRight().accept(this);
        mRelQuery = mRelBldCtx.union(aLeft, mRelQuery);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        theNode.getArg().accept(this);
        if (mRelQuery.isEmpty()) {
            return;
        }
        // The argument's node is pushed so that appendField adds columns on top of it. The build
        // call in the SimpleRelQuery constructor pops the finished node.
        mRelBldCtx.mRelBuilder.push(mRelQuery.getRelNode());
        Map<Variable, TermMap> newBindings = theNode.getBindings().entrySet().stream()
                             .map(Functional.mapEntryBiFunction((var, expr) -> {
                                 // A constant BIND needs no column and is bound straight to a
                                 // ConstantTermMap.
                                 if (expr instanceof Constant) {
                                     return create(variable(var),
                                                   (TermMap) new ConstantTermMap(((Constant) expr).getValue()));
                                 }
                                 RexNode t = ExprToRexNode.translate(mRelBldCtx,
                                                                     expr,
                                                                     mRelQuery.getVarBindings()::get);
                                 String aNewField = mRelBldCtx.normalizeUnquotedFieldName("BIND_"
                                                                                          + mRelBldCtx.getVarName(var));
                                 mRelBldCtx.appendField(aNewField,
                                                        t);
                                 // The new column is the last field of the row type after
                                 // appendField. Its XSD datatype comes from the JDBC type of the
                                 // expression and falls back to string for JDBC types without a
                                 // mapping.
                                 TermMap termMap = new ColumnTermMap(FieldRef.of0(
                                         getLast(mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList())),
                                         R2RMLUtils.JDBC_TO_XSD_TYPES.getOrDefault(t.getType().getSqlTypeName().getJdbcOrdinal(), Datatype.STRING.iri()));
                                 return create(variable(var), termMap);
                             })).collect(Pair.toMap());

        // putAll runs after the BIND entries are created, so a variable the argument already binds
        // keeps its existing binding over the BIND one.
        newBindings.putAll(mRelQuery.getVarBindings());
        mRelQuery = new SimpleRelQuery(mRelBldCtx,
                                       mRelBldCtx.mRelBuilder.build(),
                                       newBindings);
    }

    @Override
    public void visit(SlicePlanNode theNode) {
        theNode.getArg().accept(this);
        if (mRelQuery.isEmpty()) {
            return;
        }

        // Dialects that cannot express a limit directly get it built by ManualLimitTranslator.
        // Otherwise the RelBuilder limit is used, with offset and limit narrowed to int.
        if (mRelBldCtx.getDialect().requiresManualLimit()) {
            mRelQuery = ManualLimitTranslator.translate(mRelBldCtx,
                                                        mRelQuery,
                                                        theNode.getLimit(),
                                                        theNode.getOffset());

        } else {
            mRelQuery = mRelBldCtx.transformRelNode(mRelQuery,
                                                    // offset, fetch
                                                    rb -> rb.limit((int) theNode.getOffset(),
                                                                   (int) theNode.getLimit()));
        }
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        acceptWithEmbeddedUnions(theNode.getArg());
        if (mRelQuery.isEmpty()) {
            return;
        }
        // The query is reduced through addMinimalProjection before distinct, so distinct works on
        // that projected row.
        mRelQuery = mRelBldCtx.transformRelNode(mRelBldCtx.addMinimalProjection(mRelQuery),
                                                RelBuilder::distinct);
    }

    @Override
    public void visit(ReducedPlanNode theNode) {
        // REDUCED permits duplicates, so it is translated as its argument with no duplicate
        // removal added.
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        theNode.getArg().accept(this);
        if (mRelQuery.isEmpty()) {
            return;
        }

        // The argument is pushed so the filter is built on top of it. Variables in the constraint
        // are resolved through the argument's bindings.
        mRelBldCtx.mRelBuilder.push(mRelQuery.getRelNode());
        RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx,
                                                                                   theNode.getConstraint(),
                                                                                   mRelQuery.getVarBindings()::get));

        // A constraint that simplifies to false makes the whole subtree an empty query, which is
        // then passed upward unchanged.
        if (aConstraint.isAlwaysFalse()) {
            mRelQuery = mRelBldCtx.empty();
        } else {
            // After the filter is added, the two rules try to move it below projections and into
            // joins.
            mRelQuery = mRelQuery.replaceRelNode(
                    mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.filter(aConstraint).build(),
                                          FilterProjectTransposeRule.INSTANCE,
                                          FilterJoinRule.FILTER_ON_JOIN)
            );
        }
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        theNode.getArg().accept(this);
        if (mRelQuery.isEmpty()) {
            return;
        }
        // Same narrowing as for distinct, so that the sort runs on the projected row.
        mRelQuery = mRelBldCtx.addMinimalProjection(mRelQuery);
        mRelBldCtx.mRelBuilder.push(mRelQuery.getRelNode());

        List<RexNode> aOrderExprs = theNode.getOrder().stream()
                                           .map(ob -> {
                                               RexNode r = ExprToRexNode.translate(mRelBldCtx,
                                                                                   ob.getExpression(),
                                                                                   mRelQuery.getVarBindings()::get);
                                               // Descending keys are wrapped with desc. Ascending
                                               // keys are used as they are.
                                               return ob.isAscending() ? r : mRelBldCtx.mRelBuilder.desc(r);
                                           }).collect(Collectors.toList());
        mRelBldCtx.mRelBuilder.sort(aOrderExprs); //TODO: consider limiting to number of elements in ORDER BY
        mRelQuery = mRelQuery.replaceRelNode(mRelBldCtx.mRelBuilder.build());
    }

    @Override
    public void visit(HintNode theNode) {
        // Only a hint named vg.union.strategy is acted on, and its value is matched
        // case-insensitively. The finally block restores the previous strategy even when the
        // subtree throws, so the hint reaches only this subtree.
        String newUnionStrategy = theNode.hints().getProperty("vg.union.strategy");
        if (newUnionStrategy != null) {
            RelUnions.UnionStrategy oldUnionStrategy = mRelBldCtx.getUnionStrategy();
            mRelBldCtx.setUnionStrategy(UnionStrategy.valueOf(newUnionStrategy.toUpperCase()));
            try {
                theNode.getArg().accept(this);
            } finally {
                mRelBldCtx.setUnionStrategy(oldUnionStrategy);
            }
        } else {
            theNode.getArg().accept(this);
        }
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        // VALUES blocks are translated wholly by ValuesTranslator. No argument is visited.
        mRelQuery = ValuesTranslator.translate(mRelBldCtx, theNode);
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {

        //throw an exception if there is a negated property set within the path
        theNode.getPath().accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(FilterPlanNode theNode) {
                throw new IllegalArgumentException("Negated property paths not supported in virtual graph queries");
            }
        });

        Value startNode = null;
        Value endNode = null;

        //If the path start/end are constants, we replace them with arbitrary variables and
        //rebind the path to use the given constants in expanding the property path in the SQL.

        PlanNodeVarReplacer constReplacer = PlanNodeVarReplacer.create();

        Variable pathStart;
        // A constant endpoint is swapped for a fixed variable id. The constant is kept so that
        // buildRelQuery can apply it when it expands the path.
        if (theNode.getPathStart().isConstant()) {
            startNode = theNode.getPathStart().getValue();
            pathStart = variable(1000);
            constReplacer.constant(startNode, pathStart);
        } else {
            pathStart = (Variable) theNode.getPathStart();
        }

        Variable pathEnd;
        if (theNode.getPathEnd().isConstant()) {
            endNode = theNode.getPathEnd().getValue();
            pathEnd = variable(1001);
            constReplacer.constant(endNode, pathEnd);
        } else {
            pathEnd = (Variable) theNode.getPathEnd();
        }

        //The constant end points have been removed from the path plan node and replaced with variables pathStart and pathEnd
        PlanNode pathNoConstants = transform(theNode.getPath(), constReplacer);


        //Translate the path with the embedded union strategy
        acceptWithEmbeddedUnions(pathNoConstants);
        if (mRelQuery.isEmpty()) {
            return;
        }

        // A second path in the same query, or a path nested in another, would need a second table
        // expression, so it is rejected.
        checkState(mTableExpr == null, "Multiple or nested property paths not allowed");
        PropertyPathTranslator translator = new PropertyPathTranslator(mRelBldCtx, mRelQuery, pathStart, pathEnd);

        // The path is built from the translated body, the constant endpoints (null when the
        // endpoint is a variable) and the minimum path length.
        mRelQuery = translator.buildRelQuery(startNode, endNode, theNode.getMinLength());
        // Kept so that translate can wrap the rest of the query inside this table expression.
        mTableExpr = translator.getTableExpr();

    }
}
