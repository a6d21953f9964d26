/*
 * Expresses a LIMIT/OFFSET window as a ROW_NUMBER() projection followed by a range filter over
 * that number. translate peels an unbounded Sort off the top of the query and numbers its input's
 * rows by that sort's keys. It then filters the numbers and puts the sort back on top. sortKeys is
 * called twice against whatever node is on top of the builder's stack.
 */
package com.selrobex.stardog.virtual.vega;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.tools.RelBuilder;

/**
 * LIMIT and OFFSET for dialects that cannot write them: the rows are numbered with ROW_NUMBER()
 * in the order of the query's ORDER BY (or by its first column), and the numbers are filtered.
 * The number is appended as the last column, so the variable bindings stay as they are.
 */
public class ManualLimitTranslator {

    /**
     * ROW_NUMBER() OVER (ORDER BY operands); a descending key is passed wrapped in DESC.
     */
    private static final SqlFunction ROW_NUMBER = new SqlFunction("ROW_NUMBER", SqlKind.OTHER_FUNCTION, ReturnTypes.BIGINT,
                                                                  null, OperandTypes.VARIADIC, SqlFunctionCategory.NUMERIC) {
        @Override
        public boolean isDeterministic() {
            // The number depends on the order rows arrive in, so the call is not reported as
            // deterministic.
            return false;
        }

        @Override
        public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
            writer.print("ROW_NUMBER() OVER ");
            SqlWriter.Frame aFrame = writer.startList("(", ")");
            if (call.operandCount() > 0) {
                // With no operands the window is printed empty, as ROW_NUMBER() OVER ().
                writer.keyword("ORDER BY");
            }
            for (SqlNode aKey : call.getOperandList()) {
                // A list frame writes no separator before its first item, so this yields ORDER BY
                // a, b.
                writer.sep(",");
                aKey.unparse(writer, 0, 0);
            }
            writer.endList(aFrame);
        }
    };

    public static RelQuery translate(RelBuilderContext theRelBldCtx, RelQuery theQuery, long theLimit, long theOffset) {
        // A negative limit or Long.MAX_VALUE means no limit, so with offset 0 the query is
        // returned unchanged.
        boolean aHasLimit = theLimit >= 0 && theLimit != Long.MAX_VALUE;
        if (!aHasLimit && theOffset <= 0) {
            return theQuery;
        }

        RelBuilder aBuilder = theRelBldCtx.mRelBuilder;
        RelNode aInput = theQuery.getRelNode();
        RelCollation aOrder = RelCollations.EMPTY;
        // Only a Sort without offset or fetch is peeled off, so an existing limit stays inside the
        // input and applies first.
        if (aInput instanceof Sort && ((Sort) aInput).offset == null && ((Sort) aInput).fetch == null) {
            aOrder = ((Sort) aInput).getCollation();
            aInput = ((Sort) aInput).getInput();
        }
        aBuilder.push(aInput);
        // The number becomes the column right after the input's own, e.g. index 3 for a
        // three-column input.
        int aRowNumber = aInput.getRowType().getFieldCount();

        List<RexNode> aKeys = sortKeys(aBuilder, aOrder);
        // With no order the rows are numbered by the first column; a row type without columns is
        // numbered with an empty window.
        if (aKeys.isEmpty() && aRowNumber > 0) {
            aKeys.add(aBuilder.field(0));
        }

        List<RexNode> aFields = new ArrayList<>(aBuilder.fields());
        aFields.add(aBuilder.getRexBuilder().makeCall(ROW_NUMBER, aKeys));
        List<String> aNames = new ArrayList<>(aInput.getRowType().getFieldNames());
        aNames.add(theRelBldCtx.normalizeUnquotedFieldName("ROW_NUM"));
        aBuilder.project(aFields, aNames);

        List<RexNode> aRange = new ArrayList<>();
        if (theOffset > 0) {
            aRange.add(aBuilder.call(SqlStdOperatorTable.GREATER_THAN, aBuilder.field(aRowNumber), aBuilder.literal(theOffset)));
        }
        if (aHasLimit) {
            // E.g. offset 10, limit 5 keeps numbers 11 to 15; a negative offset counts as 0.
            aRange.add(aBuilder.call(SqlStdOperatorTable.LESS_THAN_OR_EQUAL, aBuilder.field(aRowNumber), aBuilder.literal(Math.max(theOffset, 0) + theLimit)));
        }
        aBuilder.filter(aRange);

        // the columns before the number are those of the input, so its order applies as it is
        if (!aOrder.getFieldCollations().isEmpty()) {
            // The keys are rebuilt because sortKeys resolves fields against the builder's current
            // top, which is now the filter.
            aBuilder.sort(sortKeys(aBuilder, aOrder));
        }
        return theQuery.replaceRelNode(aBuilder.build());
    }

    /**
     * Returns a mutable list, possibly empty, that translate may extend.
     */
    private static List<RexNode> sortKeys(RelBuilder theBuilder, RelCollation theOrder) {
        List<RexNode> aKeys = new ArrayList<>();
        for (RelFieldCollation aKey : theOrder.getFieldCollations()) {
            RexNode aField = theBuilder.field(aKey.getFieldIndex());
            aKeys.add(aKey.getDirection().isDescending() ? theBuilder.desc(aField) : aField);
        }
        return aKeys;
    }
}
