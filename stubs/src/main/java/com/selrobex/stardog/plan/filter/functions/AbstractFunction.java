// Stands in for the host RDF database server: a function call with its argument list; named by its class.
package com.selrobex.stardog.plan.filter.functions;

import com.selrobex.stardog.plan.filter.Expression;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractFunction implements Expression {

    private final List<Expression> mArgs;

    protected AbstractFunction(Expression... theArgs) {
        mArgs = ImmutableList.copyOf(theArgs);
    }

    public List<Expression> getArgs() {
        return mArgs;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return mArgs.stream().map(String::valueOf).collect(Collectors.joining(", ", getName() + "(", ")"));
    }
}
