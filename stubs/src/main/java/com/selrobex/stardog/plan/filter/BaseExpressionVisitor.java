// Stands in for the host RDF database server: visitor of plan expressions; every visit falls back to defaultVisit.
package com.selrobex.stardog.plan.filter;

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
import com.selrobex.stardog.plan.filter.functions.string.StringFunction;

public class BaseExpressionVisitor {

    protected void defaultVisit(Expression theExpr) {
    }

    public void visit(Compare theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(And theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(Or theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(In theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(Not theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(Bound theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(Coalesce theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(If theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(Constant theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(Variable theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(RDFTermFunction theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(StringFunction theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(MathFunction theExpr) {
        defaultVisit(theExpr);
    }

    public void visit(DateTimeFunction theExpr) {
        defaultVisit(theExpr);
    }
}
