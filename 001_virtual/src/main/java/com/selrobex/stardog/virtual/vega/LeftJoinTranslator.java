package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.JoinPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.filter.expr.Variable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

/**
 * Translates OPTIONAL as a LEFT OUTER JOIN of the two translated sides. The join condition unifies
 * the variables both sides bind; the right side's columns follow the left side's and may be null.
 */
public class LeftJoinTranslator {

    public static RelQuery translate(RelBuilderContext theRelBldCtx,
                                     Function<PlanNode, RelQuery> theTranslateChild,
                                     JoinPlanNode theJoin) {
        RelQuery aLeft = theTranslateChild.apply(theJoin.getLeft());
        RelQuery aRight = theTranslateChild.apply(theJoin.getRight());

        // no optional rows: the left side as it is
        if (aLeft.isEmpty() || aRight.isEmpty()) {
            return aLeft;
        }

        aLeft = theRelBldCtx.addMinimalProjection(aLeft);
        aRight = theRelBldCtx.addMinimalProjection(aRight);

        Map<Variable, TermMap> aBindings = new HashMap<>(aLeft.getVarBindings());
        FieldConstraints.Builder aCondition = new FieldConstraints.Builder();
        Function<TermMap, TermMap> aShiftRight = TermMap.liftOverFieldRefs(FieldRef.incFieldBy(aLeft.getRelNode().getRowType().getFieldCount()))
                                                        .andThen(TermMap.liftOverFieldRefs(FieldRef.toNullable(theRelBldCtx.getCluster().getTypeFactory())));

        for (Map.Entry<Variable, TermMap> aEntry : aRight.getVarBindings().entrySet()) {
            TermMap aRightTm = aShiftRight.apply(aEntry.getValue());
            TermMap aLeftTm = aBindings.get(aEntry.getKey());
            if (aLeftTm == null) {
                aBindings.put(aEntry.getKey(), aRightTm);
            }
            else if (!aLeftTm.compareTo(theRelBldCtx, aRightTm, aCondition)) {
                // a shared variable that can never match: no row of the right side joins
                return aLeft;
            }
        }

        RexNode aJoinCondition = theRelBldCtx.simplify(aCondition.build().toRexNode(theRelBldCtx));

        return new SimpleRelQuery(theRelBldCtx,
                                  theRelBldCtx.mRelBuilder.push(aLeft.getRelNode())
                                                          .push(aRight.getRelNode())
                                                          .join(JoinRelType.LEFT, aJoinCondition)
                                                          .build(),
                                  aBindings);
    }
}
