/*
 * Translates a SPARQL filter expression tree into a Calcite RexNode by visiting it in post-order
 * and keeping partial results on a stack. The static translate method creates one visitor per
 * expression, runs it and takes the single node left on the stack. Each visit method translates
 * its children, pops their results and pushes one combined node built with the shared rel builder.
 * Variables are resolved through a caller-supplied binding function to term maps, which produce
 * their own SQL. Unsupported expressions fail with an exception from defaultVisit or from a
 * null-checked mapping lookup.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.rdf.model.StardogBuiltInLiteral;
import com.selrobex.common.rdf.model.StardogValueFactory.Datatype;
import com.selrobex.stardog.plan.filter.BaseExpressionVisitor;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.expr.And;
import com.selrobex.stardog.plan.filter.expr.Bound;
import com.selrobex.stardog.plan.filter.expr.Coalesce;
import com.selrobex.stardog.plan.filter.expr.Compare;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.selrobex.stardog.plan.filter.expr.If;
import com.selrobex.stardog.plan.filter.expr.In;
import com.selrobex.stardog.plan.filter.expr.Not;
import com.selrobex.stardog.plan.filter.expr.Or;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.stardog.plan.filter.functions.numeric.MathFunction;
import com.selrobex.stardog.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.stardog.plan.filter.functions.rdfterm.Str;
import com.selrobex.stardog.plan.filter.functions.string.StringFunction;
import com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping.CallBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

import static com.selrobex.stardog.virtual.R2RMLUtils.RR;
import static com.selrobex.stardog.virtual.vega.RelUtil.valueToRexLiteral;
import static com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping.ARITH_FUNC_MAP;
import static com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping.COALESCE_CALL_BUILDER;
import static com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping.COMPARISON_OP_MAP;
import static com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping.DATETIME_FUNC_MAP;
import static com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping.IF_CALL_BUILDER;
import static com.selrobex.stardog.virtual.vega.SparqlToSqlFunctionMapping.STRING_FUNC_MAP;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;

/**
 * Instances are single-use: the stack keeps state between visits, and getRexNode pops the final
 * result.
 */
class ExprToRexNode extends BaseExpressionVisitor {

    /**
     * The rel builder context
    */
    private RelBuilderContext mRelBldCtx;

    /**
     * Maps a variable to the term map it is bound to; a null result is translated as SQL NULL
     * wherever the variable is read directly.
     */
    private Function<Variable, TermMap> mVarBindings;

    /**
     * The stack of translated expressions
    */
    private Deque<RexNode> mStack = new ArrayDeque<>();

    /**
     * Private, so every instance comes from translate with a fresh, empty stack.
     */
    private ExprToRexNode(final RelBuilderContext theRelBldCtx, final Function<Variable, TermMap> theVarBindings) {
        mRelBldCtx = theRelBldCtx;
        mVarBindings = theVarBindings;
    }

    public RexNode getRexNode() {
        // Exactly one node must remain: more means a visit pushed extra results, and none means
        // nothing was translated. Popping empties the stack, so a second call fails this check.
        Preconditions.checkState(mStack.size() == 1, "Stack size != 1");
        return mStack.pop();
    }

    @Override
    public void visit(Compare theExpr) {

        // The second argument is pushed first so the first argument ends up on top. Java evaluates
        // call arguments left to right, so the first pop below yields the first argument and the
        // second pop yields the second. This keeps operand order for non-symmetric operators such
        // as less-than.
        theExpr.getSecondArg().accept(this);
        theExpr.getFirstArg().accept(this);

        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");

        final SqlOperator aComparisonOp = checkNotNull(COMPARISON_OP_MAP.get(theExpr.getOp()), "Unable to translate " + theExpr);

        mStack.push(mRelBldCtx.mRelBuilder.call(aComparisonOp, mStack.pop(), mStack.pop()));
    }

    @Override
    public void visit(And theExpr) {
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");

        // Operands are popped in reverse visit order, so the builder receives (second, first); a
        // conjunction does not depend on the order.
        mStack.push(mRelBldCtx.mRelBuilder.and(mStack.pop(), mStack.pop()));
    }

    @Override
    public void visit(Or theExpr) {
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");

        // As with And, the operands arrive as (second, first), which does not change a
        // disjunction.
        mStack.push(mRelBldCtx.mRelBuilder.or(mStack.pop(), mStack.pop()));
    }

    @Override
    public void visit(In theExpr) {
        // An empty list can match nothing, so the result is the constant false.
        if (theExpr.getExprList().size() == 0) {
            mStack.push(mRelBldCtx.mRelBuilder.literal(false));
            return;
        }
        // Each element is visited and then popped right away, so the list keeps source order and
        // the stack is left unchanged once the stream finishes.
        List<RexNode> aArgs = theExpr.getExprList().stream()
            .peek(e -> e.accept(this))
            .map(unused -> mStack.pop())
            .collect(toList());

        theExpr.getExpr().accept(this);
        // Peek, not pop: the tested expression stays on the stack until a branch below takes it.
        RelDataType aType = mStack.peek().getType();

        // The VALUES sub-query translation is disabled; IN is translated as a disjunction of equalities
        boolean useOrForNow = true;
        // Because useOrForNow is true, the disjunction is always built. For example, ?x IN (1, 2)
        // becomes OR(x = 1, x = 2).
        if (useOrForNow || (aArgs.stream().filter(arg -> !(arg instanceof RexLiteral) || !arg.getType().equals(aType)).findFirst()).isPresent()) {
            RexNode lhs = mStack.pop();
            mStack.push(mRelBldCtx.mRelBuilder.or(Iterables.transform(aArgs, rhs -> mRelBldCtx.mRelBuilder.equals(lhs, rhs))));
        }
        else {
            final RelDataType aValuesType = mRelBldCtx.mRelBuilder.getTypeFactory().builder()
                .add("VALUES", aType)
                .build();

            List<List<RexLiteral>> aRexLiterals = aArgs.stream()
                .map(RexLiteral.class::cast)
                .map(literal -> Lists.newArrayList(literal))
                .collect(toList());

            mRelBldCtx.mRelBuilder.values(aRexLiterals, aValuesType);

            mStack.push(RexSubQuery.in(mRelBldCtx.mRelBuilder.build(), ImmutableList.of(mStack.pop())));
        }
    }

    @Override
    public void visit(Not theExpr) {
        theExpr.getArg().accept(this);
        mStack.push(mRelBldCtx.mRelBuilder.not(mStack.pop()));
    }

    @Override
    public void visit(RDFTermFunction theExpr) {

        // STR is replaced by the translation of its argument, with no conversion call around it.
        if (theExpr instanceof Str) {
            theExpr.getArgs().iterator().next().accept(this);
        }
        else if ("Lang".equals(theExpr.getName())) {
            // Return the language specified in the literal
            Expression aArg = theExpr.getArgs().get(0);

            // For a constant, the result is the literal's language tag, or SQL NULL when it has
            // none. A non-built-in value is rejected.
            if (aArg instanceof Constant) {
                Value aLang = ((Constant)aArg).getValue();

                if (!(aLang instanceof StardogBuiltInLiteral)) {
                    throw new IllegalArgumentException("Unable to translate expression " + theExpr);
                }

                mStack.push(mRelBldCtx.mRelBuilder.literal(((StardogBuiltInLiteral)aLang).getLanguage().orElse(null)));
            }
            else if (aArg instanceof Variable) {
                // For a variable, the language comes from the way the variable is mapped.
                TermMap aTermMap = mVarBindings.apply((Variable) aArg);

                if (aTermMap instanceof ColumnTermMap) {
                    ColumnTermMap colTm = (ColumnTermMap)aTermMap;
                    Optional<TermMap> lang = colTm.getLang();
                    // A column mapping yields its language term map's SQL, or NULL when it has no
                    // language map.
                    mStack.push(lang.map(langTermMap -> langTermMap.toSql(mRelBldCtx)).orElseGet(() -> mRelBldCtx.literalNull()));
                }
                else if (aTermMap instanceof CoalescingTermMap) {
                    // A coalescing mapping yields the first non-null value among its language
                    // fields.
                    mStack.push(mRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.COALESCE, ((CoalescingTermMap) aTermMap).languageFields()));
                }
                else {
                    // Any other mapping, including a null one from the bindings, has no language,
                    // so the result is NULL.
                    mStack.push(mRelBldCtx.literalNull());
                }

            }
            else {
                throw new IllegalArgumentException("Unable to translate expression " + theExpr);
            }
        }
        else {
            // Other RDF term functions are handed to the base visitor.
            super.visit(theExpr);
        }

    }

    @Override
    public void visit(StringFunction theExpr) {
        // The lookup uses the function's runtime class; a missing entry makes checkNotNull throw
        // with this message.
        final CallBuilder aCallBuilder = checkNotNull(STRING_FUNC_MAP.get(theExpr.getClass()), "Unable to translate expression " + theExpr);

        // Arguments are pushed in reverse, so the first one is on top. For f(a, b, c), the pushes
        // are c, b, a and the pops are a, b, c. The list below therefore rebuilds source order.
        Lists.reverse(theExpr.getArgs()).forEach(arg -> arg.accept(this));

        // newArrayList consumes the lazy transform at once, popping exactly one node for each
        // argument.
        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(), unused -> mStack.pop()));

        mStack.push(aCallBuilder.apply(mRelBldCtx, aArgs));
    }

    @Override
    public void visit(MathFunction theExpr) {
        // The same reverse push and ordered pop as for string functions, with the arithmetic
        // mapping.
        final CallBuilder aCallBuilder = checkNotNull(ARITH_FUNC_MAP.get(theExpr.getClass()), "Unable to translate expression " + theExpr);

        Lists.reverse(theExpr.getArgs()).forEach(arg -> arg.accept(this));

        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(), unused -> mStack.pop()));

        mStack.push(aCallBuilder.apply(mRelBldCtx, aArgs));
    }

    @Override
    public void visit(DateTimeFunction theExpr) {
        // The same pattern again, with the date/time mapping.
        final CallBuilder aCallBuilder = checkNotNull(DATETIME_FUNC_MAP.get(theExpr.getClass()), "Unable to translate expression " + theExpr);

        Lists.reverse(theExpr.getArgs()).forEach(arg -> arg.accept(this));

        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(), unused -> mStack.pop()));

        mStack.push(aCallBuilder.apply(mRelBldCtx, aArgs));
    }

    @Override
    public void visit(Constant theExpr) {
        // RelUtil.valueToRexLiteral converts the RDF value into a literal.
        mStack.push(valueToRexLiteral(mRelBldCtx, theExpr.getValue()));
    }

    @Override
    public void visit(Variable theVar) {
        TermMap aTermMap = mVarBindings.apply(theVar);

        // An unbound variable becomes SQL NULL; otherwise the term map builds the expression for
        // its column or template.
        mStack.push(aTermMap == null ? mRelBldCtx.literalNull() : aTermMap.toSql(mRelBldCtx));
    }

    @Override
    public void visit(Bound theExpr) {
        theExpr.getArg().accept(this);

        // BOUND is true exactly when the translated value is not NULL.
        mStack.push(mRelBldCtx.mRelBuilder.isNotNull(mStack.pop()));
    }

    @Override
    public void visit(Coalesce theExpr) {
        // Reverse push and ordered pop, so the builder receives the arguments in source order.
        Lists.reverse(theExpr.getArgs()).forEach(arg -> arg.accept(this));

        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(), unused -> mStack.pop()));

        mStack.push(COALESCE_CALL_BUILDER.apply(mRelBldCtx, aArgs));
    }

    @Override
    public void visit(If theExpr) {
        // The condition, then-value and else-value reach the builder in source order through the
        // same reverse push.
        Lists.reverse(theExpr.getArgs()).forEach(arg -> arg.accept(this));

        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(), unused -> mStack.pop()));

        mStack.push(IF_CALL_BUILDER.apply(mRelBldCtx, aArgs));
    }

    @Override
    protected void defaultVisit(Expression theExpr) {
        // This is reached by any expression type without an override above.
        throw new IllegalArgumentException("Unable to translate expression " + theExpr);
    }

    public static RexNode translate(final RelBuilderContext theRelBldCtx, final Expression theExpr, Function<Variable, TermMap> theVarBindings) {
        // A missing filter becomes the constant true, so no rows are excluded.
        if (theExpr == null) {
            return theRelBldCtx.mRelBuilder.literal(true);
        }

        ExprToRexNode aVisitor = new ExprToRexNode(theRelBldCtx, theVarBindings);

        theExpr.accept(aVisitor);

        return aVisitor.getRexNode();
    }

    /**
     * Returns a built-in literal's datatype, or the R2RML IRI term type for an IRI. Any other
     * value, including null, gets the string datatype IRI.
     */
    public static IRI valueType(final Value v) {
        if (v instanceof StardogBuiltInLiteral) {
            return ((StardogBuiltInLiteral) v).getDatatype();
        }
        else if (v instanceof IRI) {
            return RR.ontology().IRI;
        }

        return Datatype.STRING.iri();
    }
}
