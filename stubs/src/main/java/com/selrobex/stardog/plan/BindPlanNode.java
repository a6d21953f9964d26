// Stands in for the host RDF database server: the argument's solutions extended by BIND (variable id to expression).
package com.selrobex.stardog.plan;

import com.selrobex.stardog.plan.filter.Expression;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public final class BindPlanNode extends UnaryPlanNode {

    private final Map<Integer, Expression> mBindings;

    public BindPlanNode(PlanNode theArg, Map<Integer, Expression> theBindings) {
        super(theArg);
        mBindings = ImmutableMap.copyOf(theBindings);
    }

    public Map<Integer, Expression> getBindings() {
        return mBindings;
    }

    @Override
    public void accept(BasePlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    PlanNode copy(List<PlanNode> theChildren) {
        return new BindPlanNode(theChildren.get(0), mBindings);
    }
}
