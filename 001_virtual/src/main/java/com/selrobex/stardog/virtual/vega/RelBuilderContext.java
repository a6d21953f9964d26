/*
 * Bundles the Calcite state used to build relational plans for one translation: a RelBuilder, the
 * framework config, the SQL dialect, optional variable names and the current union strategy.
 * Helpers push onto and build from the one shared builder stack. Some, such as appendField, work
 * on a node already on top of it; others, like project, transformRelNode and optimize, push and
 * build within one call. It also makes string literals and NULLs typed as VARCHAR(255), simplifies
 * predicates, and unions or joins queries. Its optimize step trims columns to the ones bound
 * variables use, runs a fixed set of rewrite rules, and turns a plan with no columns into a single
 * "true" column.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.vega.calcite.Calcite;
import com.selrobex.stardog.virtual.vega.calcite.ProjectSortTransposeRule;
import com.selrobex.stardog.virtual.vega.calcite.RelNodeFactory;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.ProjectMergeRule;
import org.apache.calcite.rel.rules.ProjectRemoveRule;
import org.apache.calcite.rel.rules.ReduceExpressionsRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.NlsString;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelBuilderContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelBuilderContext.class);

    private final RelNodeFactory mRelNodeFactory;

    private final FrameworkConfig mFrameworkConfig;

    /**
     * Public and shared by every helper here. Each push must be matched by a build, or later
     * callers will find stray nodes on the stack.
     */
    public final RelBuilder mRelBuilder;

    private final PlanVarInfo mVarInfo;

    /**
     * Can be null when passed in. The union strategy then falls back to the default, but
     * setUnionStrategy, literalNull and optimize read this field directly.
     */
    @VisibleForTesting
    VegaSqlDialect mDialect;

    /**
     * A row type with no fields, used by empty() to build a VALUES node that has no columns.
     */
    private final RelDataType mEmptyRowType;

    private RelUnions.UnionStrategy mUnionStrategy = RelUnions.DEFAULT_STRATEGY;

    /**
     * Filled in lazily by getCluster. The constructor already calls getCluster, so it is set once
     * construction ends, which simplifyPredicate relies on.
     */
    private RelOptCluster mCluster;

    public RelBuilderContext(FrameworkConfig theFrameworkConfig, VegaSqlDialect theDialect) {
        // With no variable info, getVarName falls back to generated names such as "var3".
        this(theFrameworkConfig, theDialect, null);
    }

    public RelBuilderContext(FrameworkConfig theFrameworkConfig, VegaSqlDialect theDialect, PlanVarInfo theVarInfo) {
        mFrameworkConfig = theFrameworkConfig;
        mRelBuilder = RelBuilder.create(theFrameworkConfig);
        mVarInfo = theVarInfo;
        mDialect = theDialect;
        mEmptyRowType = mRelBuilder.getTypeFactory().builder().build();

        mUnionStrategy = theDialect == null ? RelUnions.DEFAULT_STRATEGY : theDialect.getDefaultUnionStrategy();

        // Bound to this context's cluster, so nodes copied through it by getLocalRelNode belong to
        // this context.
        mRelNodeFactory = new RelNodeFactory(getCluster());
    }

    FrameworkConfig getConfig() {
        return mFrameworkConfig;
    }

    RelOptCluster getCluster() {
        if (mCluster == null) {
            mCluster = Calcite.buildCluster(mFrameworkConfig);
        }

        return mCluster;
    }

    /**
     * Return a copy of the provided relNode that can be added to this context
     */
    RelNode getLocalRelNode(RelNode relNode) {
        return mRelNodeFactory.copyRelNode(relNode);
    }

    VegaSqlDialect getDialect() {
        return mDialect;
    }

    /**
     * Applies the parser's casing for unquoted names: "Id" becomes "id" under TO_LOWER, "ID" under
     * TO_UPPER, and stays "Id" otherwise.
     */
    String normalizeUnquotedFieldName(String fieldName) {
        switch (mFrameworkConfig.getParserConfig().unquotedCasing()) {
            case TO_LOWER:
                return fieldName.toLowerCase();
            case TO_UPPER:
                return fieldName.toUpperCase();
            default:
                return fieldName;
        }
    }

    /**
     * A missing name, from no variable info or an unknown index, becomes "var" plus the index, so
     * 7 gives "var7".
     */
    public String getVarName(int var) {
        String name = null;
        if (mVarInfo != null) {
            name = mVarInfo.getName(var);
        }

        if (name == null) {
            name = "var" + var;
        }

        return name;
    }

    public RelUnions.UnionStrategy getUnionStrategy() {
        return mUnionStrategy;
    }

    /**
     * An unsupported strategy does not fail. The dialect's default is used instead, and a warning
     * names both strategies.
     */
    void setUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        if (mDialect.supportsUnionStrategy(theUnionStrategy)) {
            mUnionStrategy = theUnionStrategy;
        }
        else {
            mUnionStrategy = mDialect.getDefaultUnionStrategy();
            LOGGER.warn("Database dialect does not support " + theUnionStrategy + " union strategy. Defaulting to " + mUnionStrategy);
        }
    }

    /**
     * Pushes the query's node and lets the transformer stack operators on it. build then pops the
     * top node, which becomes the query's new node, so the transformer must leave its result on
     * top.
     */
    public RelQuery transformRelNode(RelQuery theRelQuery, Consumer<RelBuilder> aTransformer) {
        mRelBuilder.push(theRelQuery.getRelNode());
        aTransformer.accept(mRelBuilder);
        return theRelQuery.replaceRelNode(mRelBuilder.build());
    }

    /**
     * A CHAR column type is widened to VARCHAR of the same precision before the literal is cast,
     * so the comparison is against a variable-length string.
     */
    public RexNode exprToLiteralComparison(RexNode expr, Value literal) {
        RelDataType type = expr.getType();
        if (type.getSqlTypeName() == SqlTypeName.CHAR) {
            type = getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, type.getPrecision());
        }
        RexNode rexLiteral = mRelBuilder.getRexBuilder().ensureType(type, RelUtil.valueToRexLiteral(this, literal), false);
        return mRelBuilder.equals(expr, rexLiteral);
    }

    /**
     * An empty result: the node is a VALUES with no rows and no columns. Binding, constraining and
     * joining give Optional.empty(), and unbind returns the same object. union treats it as a
     * neutral element, and join falls back to it.
     */
    public RelQuery empty() {
        return new AbstractRelQuery(this) {
            @Override
            public RelNode getRelNode() {
                return mRelBuilder.values(mEmptyRowType)
                        .build();
            }

            @Override
            public ImmutableMap<Variable, TermMap> getVarBindings() {
                return ImmutableMap.of();
            }

            @Override
            public RelQuery unbind(Variable var) {
                return this;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public Optional<RelQuery> bind(Variable var, TermMap tm, boolean allowNull) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> constrain(TermMap tm, Value val) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> join(RelQuery other) {
                return Optional.empty();
            }
        };
    }

    /**
     * The overridden factory types the string as CHAR(255) instead of CHAR of its own length. The
     * cast to VARCHAR(255) then gives every string literal made here one shared type.
     */
    RexLiteral literal(String s) {
        RexLiteral charLiteral = new RexBuilder(mRelBuilder.getTypeFactory()) {
            @Override
            protected RexLiteral makePreciseStringLiteral(String s) {
                return makeLiteral(new NlsString(s, null, null),
                                   typeFactory.createSqlType(SqlTypeName.CHAR, 255),
                                   SqlTypeName.CHAR);
            }
        }.makeLiteral(s);
        return (RexLiteral) castVarchar255(charLiteral);
    }

    RexNode castVarchar255(RexNode expr) {
        RelDataType newType = mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255);
        return mRelBuilder.getRexBuilder().ensureType(newType, expr, false);
    }

    RexNode literalNull() {
        return literalNull(SqlTypeName.VARCHAR, 255);
    }

    /**
     * Types that take no precision, such as INTEGER, ignore prec.
     */
    RexNode literalNull(SqlTypeName typeName, int prec) {
        RelDataType type = typeName.allowsPrec() ? mRelBuilder.getTypeFactory().createSqlType(typeName, prec) : mRelBuilder.getTypeFactory().createSqlType(typeName);
        return literalNull(type);
    }

    /**
     * How NULL is written is left to the dialect, so a null's type and form can differ per
     * database.
     */
    RexNode literalNull(RelDataType type) {
        return mDialect.literalNull(mRelBuilder, type);
    }

    RexNode simplify(RexNode expr) {
        return RexUtil.simplify(mRelBuilder.getRexBuilder(), expr);
    }

    /**
     * Simplifies with UNKNOWN treated as false, which fits filter conditions. Two cases are
     * settled first: an EQUALS with a NULL-typed operand becomes FALSE, and IS NULL of a
     * NULL-typed operand becomes TRUE. Everything else goes to the standard simplifier. It reads
     * mCluster directly, which the constructor has already set.
     */
    RexNode simplifyPredicate(RexNode expr) {
        return new RexSimplify(mCluster.getRexBuilder(),
                               RelOptPredicateList.EMPTY, true,
                               RexUtil.EXECUTOR) {
            @Override
            public RexNode simplify(RexNode e) {
                if (e.getKind() == SqlKind.EQUALS) {
                    List<RexNode> operands = ((RexCall) e).getOperands();
                    RexNode op0 = operands.get(0);
                    RexNode op1 = operands.get(1);

                    // Equality with NULL is never true in SQL, and under the unknown-as-false mode
                    // FALSE is the same result.
                    if (op0.getType().getSqlTypeName() == SqlTypeName.NULL || op1.getType().getSqlTypeName() == SqlTypeName.NULL) {
                        return mRelBuilder.literal(false);
                    }
                }
                else if (e.getKind() == SqlKind.IS_NULL) {
                    RexNode op = ((RexCall) e).getOperands().get(0);

                    if (op.getType().getSqlTypeName() == SqlTypeName.NULL) {
                        return mRelBuilder.literal(true);
                    }
                }

                return super.simplify(e);
            }
        }.simplify(expr);
    }

    /**
     * Empty sides short-circuit: union(empty, q) returns q itself, so no UNION is built. Only two
     * non-empty queries reach the chosen strategy.
     */
    public RelQuery union(RelQuery theLeft, RelQuery theRight, RelUnions.UnionStrategy theUnionStrategy) {
        if (theLeft.isEmpty()) {
            return theRight;
        }
        else if (theRight.isEmpty()) {
            return theLeft;
        }
        else {
            return RelUnions.getStrategy(theUnionStrategy, this)
                    .union(theLeft, theRight);
        }
    }

    public RelQuery union(RelQuery theLeft, RelQuery theRight) {
        return union(theLeft, theRight, mUnionStrategy);
    }

    /**
     * Each rule becomes its own step in the Hep program. Steps run in the order given, and each
     * rule keeps firing until it no longer matches.
     */
    public RelNode applyRules(RelNode relNode, RelOptRule ... rules) {
        HepProgramBuilder aHepProgramBuilder = new HepProgramBuilder();
        for (RelOptRule aRule : rules) {
            aHepProgramBuilder.addRuleInstance(aRule);
        }
        HepPlanner planner = new HepPlanner(aHepProgramBuilder.build());
        planner.setRoot(relNode);
        return planner.findBestExp();
    }

    /**
     * If the two queries cannot be joined, the result is the empty query rather than an error.
     */
    public RelQuery join(RelQuery theLeft, RelQuery theRight) {
        return theLeft.join(theRight)
                .orElseGet(this::empty);
    }

    /**
     * Needs a node on top of the builder stack. It replaces that node with a projection of all its
     * fields plus the new expression, and leaves the result pushed.
     */
    public void appendField(String newName, RexNode newExpr) {
        List<RelDataTypeField> currFields = mRelBuilder.peek().getRowType().getFieldList();

        List<String> names = new ArrayList<>();
        List<RexNode> exprs = new ArrayList<>();
        for (int i = 0; i < currFields.size(); i++) {
            names.add(currFields.get(i).getName());
            exprs.add(mRelBuilder.field(i));
        }
        names.add(newName);
        exprs.add(newExpr);

        mRelBuilder.push(project(mRelBuilder.build(),
                                 exprs,
                                 names));
    }

    public RelNode project(RelNode rn, List<RexNode> exprs,
                           Iterable<String> names) {
        // fix-up the list of exprs to match the expected nullability of the fields
        List<RexNode> fixed = RexUtil.fixUp(mRelBuilder.getRexBuilder(),
                                            exprs,
                                            RelOptUtil.getFieldTypeList(rn.getRowType()));

        // Builds right away, so the builder stack is the same after the call as before it.
        return mRelBuilder.push(rn).project(fixed, names).build();
    }

    /**
     * Keeps only the columns that variable bindings use. Referenced fields are sorted,
     * deduplicated and numbered: fields 5, 2, 5 and 9 give 2→0, 5→1 and 9→2. Those columns are
     * projected in that order, and each binding's field references are renamed through the same
     * map.
     */
    public SimpleRelQuery addMinimalProjection(RelQuery theRelQuery) {
        SortedMap<Integer, Integer> fieldToProjIdx = new TreeMap<>();
        theRelQuery.getVarBindings().values().stream()
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .map(FieldRef::getField)
                .sorted()
                .distinct()
                .forEach(f -> fieldToProjIdx.put(f, fieldToProjIdx.size()));

        RelNode relNode = mRelBuilder.push(theRelQuery.getRelNode())
                .project(
                        fieldToProjIdx.keySet().stream()
                                .map(mRelBuilder::field)
                                .collect(Collectors.toList()))
                .build();

        // ProjectMergeRule folds the new projection into any projection directly beneath it.
        return new SimpleRelQuery(this,
                                  applyRules(relNode, ProjectMergeRule.INSTANCE),
                                  Maps.transformValues(theRelQuery.getVarBindings(), m -> TermMap.liftOverFieldRefs(
                                          FieldRef.liftOverField(fieldToProjIdx::get))
                                          .apply(m)));
    }

    public RelQuery optimize(RelQuery theRelQuery) {

        return optimize(theRelQuery, true);
    }

    /**
     * With addProj false, every column is kept and the bindings are unchanged.
     */
    public RelQuery optimize(RelQuery theRelQuery, boolean addProj) {
        RelQuery unoptimizedQuery = addProj ? addMinimalProjection(theRelQuery) : theRelQuery;

        List<RelOptRule> optRules = new ArrayList<>();

        // The join-condition reduction rule is skipped for Oracle, SQL Server and DB2; every other
        // database gets it.
        switch (mDialect.getDb()) {
            case ORACLE:
            case MSSQL:
            case DB2:
                break;
            default:
                optRules.add(ReduceExpressionsRule.JOIN_INSTANCE);
        }

        optRules.add(ReduceExpressionsRule.PROJECT_INSTANCE);
        optRules.add(ReduceExpressionsRule.FILTER_INSTANCE);
        optRules.add(FilterMergeRule.INSTANCE);
        optRules.add(ProjectSortTransposeRule.INSTANCE);
        optRules.add(ProjectMergeRule.INSTANCE);
        optRules.add(ProjectRemoveRule.INSTANCE);

        RelNode aOptimizedRelNode = applyRules(unoptimizedQuery.getRelNode(), optRules.toArray(new RelOptRule[0]));

        // No columns left means no bound variables. The plan becomes an ask-style query with a
        // single literal "true" column, so the SQL still selects something.
        if (aOptimizedRelNode.getRowType().getFieldCount() == 0) {
            RelNode askNode = mRelBuilder
                    .push(aOptimizedRelNode)
                    .project(mRelBuilder.literal("true"))
                    .build();

            // LIMIT 1 is added only when the dialect can state a limit directly. Sybase, dialects
            // needing a manual limit and dialects needing ORDER BY for a limit get no limit.
            if (mDialect.getDb() != VegaSqlDialect.Db.SYBASE && !getDialect().requiresManualLimit() && !getDialect().requiresOrderByForLimit()) {
                askNode = mRelBuilder
                        .push(askNode)
                        // Add a LIMIT clause to the query
                        .limit(0, 1)
                        .build();
            }

            // Merges the "true" projection with any projection beneath it.
            aOptimizedRelNode = applyRules(askNode, ProjectMergeRule.INSTANCE);
        }

        // The rewritten node replaces the node of the possibly trimmed query, which keeps that
        // query's renamed bindings.
        return unoptimizedQuery.replaceRelNode(SortNormalizer.normalize(mDialect, aOptimizedRelNode));
    }
}
