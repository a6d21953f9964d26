package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.openrdf.model.Value;

/**
 * Turns the relational form of a logical table into a conjunctive query. Table scans, and every
 * node it cannot take apart, become inputs; projections over them become projection expressions,
 * and equality filters and inner equi-joins become field constraints and more inputs. It remembers which field ref gives
 * each output column, for resolveField. The node it is handed is taken as a whole; the shuttle
 * does not descend by itself.
 */
public class RelNodeToRelQuery extends RelShuttleImpl {

    private final RelBuilderContext mRelBldCtx;

    private RelNode mRelNode;

    private Part mPart;

    /**
     * A conjunctive query in the making, with the field ref of each output column.
     */
    private static final class Part {
        private final List<RelNode> mInputs = new ArrayList<>();
        private final FieldConstraints.Builder mConstraints = new FieldConstraints.Builder();
        private final List<Pair<RexNode, String>> mProjExprs = new ArrayList<>();
        private final List<FieldRef> mColumns = new ArrayList<>();
        private boolean mSatisfiable = true;
    }

    public RelNodeToRelQuery(RelBuilderContext theRelBldCtx) {
        mRelBldCtx = theRelBldCtx;
    }

    public static RelQuery wrap(RelBuilderContext theRelBldCtx, RelNode rel) {
        RelNodeToRelQuery aWrapper = new RelNodeToRelQuery(theRelBldCtx);
        rel.accept(aWrapper);
        return aWrapper.buildQuery();
    }

    @Override
    public RelNode visit(TableScan scan) {
        return take(scan);
    }

    @Override
    public RelNode visit(LogicalValues values) {
        return take(values);
    }

    @Override
    protected RelNode visitChild(RelNode parent, int i, RelNode child) {
        return take(parent);
    }

    @Override
    protected RelNode visitChildren(RelNode rel) {
        return take(rel);
    }

    private RelNode take(RelNode rel) {
        mRelNode = rel;
        mPart = decompose(rel);
        return rel;
    }

    /**
     * The query, with no variable bound; the empty query when its constraints cannot hold.
     */
    public RelQuery buildQuery() {
        if (!mPart.mSatisfiable) {
            return ConjunctiveQueries.empty(mRelBldCtx);
        }
        return new ConjunctiveQuery(mRelBldCtx, ImmutableMap.of(), mPart.mInputs, mPart.mConstraints.build(), mPart.mProjExprs, ImmutableSet.of());
    }

    /**
     * The field ref of the output column with the given name; a qualified name is looked up by its
     * last part.
     */
    public FieldRef resolveField(List<String> names) {
        RelDataTypeField aField = mRelNode.getRowType().getField(Iterables.getLast(names), true, false);
        if (aField == null) {
            throw new IllegalArgumentException("Unknown field " + Joiner.on('.').join(names));
        }
        return mPart.mColumns.get(aField.getIndex());
    }

    private static Part decompose(RelNode rel) {
        if (rel instanceof LogicalProject && isPlain(((LogicalProject) rel).getProjects())) {
            return decomposeProject((LogicalProject) rel);
        }
        if (rel instanceof LogicalFilter && isEqualities(((LogicalFilter) rel).getCondition())) {
            Part aPart = decompose(((LogicalFilter) rel).getInput());
            addCondition(aPart, ((LogicalFilter) rel).getCondition());
            return aPart;
        }
        if (rel instanceof LogicalJoin && ((LogicalJoin) rel).getJoinType() == JoinRelType.INNER
            && isEqualities(((LogicalJoin) rel).getCondition())) {
            return decomposeJoin((LogicalJoin) rel);
        }

        Part aPart = new Part();
        aPart.mInputs.add(rel);
        rel.getRowType().getFieldList().forEach(f -> aPart.mColumns.add(FieldRef.of0(f)));
        return aPart;
    }

    /**
     * Whether the condition is TRUE or a conjunction of column = column and column = literal.
     * Other conditions are kept inside an input, so that no input is dropped from under them.
     */
    private static boolean isEqualities(RexNode theCondition) {
        return RelOptUtil.conjunctions(theCondition).stream()
                         .allMatch(c -> c.getKind() == SqlKind.EQUALS
                                        && (isColumns((RexCall) c) || constant(c) != null));
    }

    private static boolean isColumns(RexCall theEquality) {
        return theEquality.getOperands().get(0) instanceof RexInputRef && theEquality.getOperands().get(1) instanceof RexInputRef;
    }

    private static boolean isPlain(List<RexNode> theExprs) {
        return RexUtil.SubQueryFinder.find(theExprs) == null && !RexOver.containsOver(theExprs, null);
    }

    private static Part decomposeProject(LogicalProject theProject) {
        Part aPart = decompose(theProject.getInput());
        List<FieldRef> aColumns = new ArrayList<>();
        List<RexNode> aProjects = theProject.getProjects();
        for (int i = 0; i < aProjects.size(); i++) {
            RexNode aExpr = aProjects.get(i);
            if (aExpr instanceof RexInputRef) {
                aColumns.add(aPart.mColumns.get(((RexInputRef) aExpr).getIndex()));
            }
            else {
                aPart.mProjExprs.add(Pair.create(inline(aPart, aExpr), theProject.getRowType().getFieldNames().get(i)));
                aColumns.add(new FieldRef(-1, aPart.mProjExprs.size() - 1, aExpr.getType()));
            }
        }
        aPart.mColumns.clear();
        aPart.mColumns.addAll(aColumns);
        return aPart;
    }

    /**
     * The right side's inputs and projection expressions are appended after the left side's.
     */
    private static Part decomposeJoin(LogicalJoin theJoin) {
        Part aLeft = decompose(theJoin.getLeft());
        Part aRight = decompose(theJoin.getRight());
        int aInputs = aLeft.mInputs.size();
        int aProjExprs = aLeft.mProjExprs.size();
        UnaryOperator<FieldRef> aShift = fr -> fr.getInput() == -1
                                               ? new FieldRef(-1, fr.getField() + aProjExprs, fr.getType())
                                               : new FieldRef(fr.getInput() + aInputs, fr.getField(), fr.getType());

        aLeft.mInputs.addAll(aRight.mInputs);
        aLeft.mSatisfiable &= aRight.mSatisfiable && aLeft.mConstraints.merge(aRight.mConstraints.build().simpleMap(aShift));
        aRight.mProjExprs.forEach(p -> aLeft.mProjExprs.add(Pair.create(FieldRef.rexMapFieldRef(aShift).apply(p.first), p.second)));
        aRight.mColumns.stream().map(aShift).forEach(aLeft.mColumns::add);

        addCondition(aLeft, theJoin.getCondition());
        return aLeft;
    }

    /**
     * Each column = column conjunct becomes a field equality and each column = literal conjunct a
     * constant equality.
     */
    private static void addCondition(Part thePart, RexNode theCondition) {
        for (RexNode aConjunct : RelOptUtil.conjunctions(theCondition)) {
            RexCall aCall = (RexCall) aConjunct;
            if (isColumns(aCall)) {
                thePart.mSatisfiable &= thePart.mConstraints.addFieldEquality(column(thePart, aCall.getOperands().get(0)),
                                                                             column(thePart, aCall.getOperands().get(1)));
            }
            else {
                RexNode aRef = aCall.getOperands().get(aCall.getOperands().get(0) instanceof RexInputRef ? 0 : 1);
                thePart.mSatisfiable &= thePart.mConstraints.addConstantEquality(column(thePart, aRef), constant(aConjunct));
            }
        }
    }

    private static FieldRef column(Part thePart, RexNode theInputRef) {
        return thePart.mColumns.get(((RexInputRef) theInputRef).getIndex());
    }

    /**
     * The value of a column = literal comparison, or null for any other expression and for
     * literals other than strings and numbers.
     */
    private static Value constant(RexNode theEquality) {
        List<RexNode> aOperands = ((RexCall) theEquality).getOperands();
        for (int i = 0; i < 2; i++) {
            if (aOperands.get(i) instanceof RexInputRef && aOperands.get(1 - i) instanceof RexLiteral) {
                RexLiteral aLiteral = (RexLiteral) aOperands.get(1 - i);
                if (!aLiteral.isNull() && (SqlTypeUtil.inCharFamily(aLiteral.getType()) || SqlTypeUtil.isNumeric(aLiteral.getType()))) {
                    return RelUtil.rexLiteralToValue(aLiteral);
                }
            }
        }
        return null;
    }

    /**
     * Rewrites the input refs of an expression over the part's output as field refs of its
     * inputs. A column given by a projection expression is replaced by that expression, so the
     * result never refers to input -1.
     */
    private static RexNode inline(Part thePart, RexNode theExpr) {
        return theExpr.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                FieldRef aColumn = thePart.mColumns.get(inputRef.getIndex());
                return aColumn.getInput() == -1 ? thePart.mProjExprs.get(aColumn.getField()).first : aColumn;
            }
        });
    }
}
