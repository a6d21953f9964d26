// Stands in for the host RDF database server: compares literals by value, so equal values in other lexical forms match.
package com.selrobex.stardog.plan.filter;

import com.selrobex.stardog.plan.filter.expr.Compare;

import javax.xml.datatype.DatatypeConstants;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.datatypes.XMLDatatypeUtil;
import org.openrdf.model.vocabulary.XMLSchema;

public final class LiteralComparator {

    /**
     * Compares numbers of any numeric type with each other, and dates and times of any calendar type with each other.
     */
    public static final LiteralComparator EXTENDED = new LiteralComparator();

    private LiteralComparator() {
    }

    /**
     * Throws when the two literals have no common order: incomparable types, or a lexical form invalid for its type.
     */
    public boolean compare(Literal theLeft, Literal theRight, Compare.Op theOp) throws ExpressionEvaluationException {
        final int aOrder;
        try {
            aOrder = order(theLeft, theRight);
        }
        catch (IllegalArgumentException theE) {
            throw new ExpressionEvaluationException("Invalid literal in " + theLeft + " " + theOp + " " + theRight);
        }

        switch (theOp) {
            case EQ: return aOrder == 0;
            case NE: return aOrder != 0;
            case LT: return aOrder < 0;
            case LTE: return aOrder <= 0;
            case GT: return aOrder > 0;
            default: return aOrder >= 0;
        }
    }

    private static int order(Literal theLeft, Literal theRight) throws ExpressionEvaluationException {
        final IRI aLeftType = theLeft.getDatatype();
        final IRI aRightType = theRight.getDatatype();

        if (XMLDatatypeUtil.isNumericDatatype(aLeftType) && XMLDatatypeUtil.isNumericDatatype(aRightType)) {
            return isFloatingPoint(aLeftType) || isFloatingPoint(aRightType)
                   ? Double.compare(theLeft.doubleValue(), theRight.doubleValue())
                   : theLeft.decimalValue().compareTo(theRight.decimalValue());
        }

        if (XMLDatatypeUtil.isCalendarDatatype(aLeftType) && XMLDatatypeUtil.isCalendarDatatype(aRightType)) {
            final int aOrder = theLeft.calendarValue().compare(theRight.calendarValue());
            if (aOrder != DatatypeConstants.INDETERMINATE) {
                return aOrder == DatatypeConstants.LESSER ? -1 : aOrder == DatatypeConstants.GREATER ? 1 : 0;
            }
        }
        else if (aLeftType.equals(aRightType) && theLeft.getLanguage().equals(theRight.getLanguage())) {
            if (aLeftType.equals(XMLSchema.BOOLEAN)) {
                return Boolean.compare(theLeft.booleanValue(), theRight.booleanValue());
            }
            // Strings order by label; literals of other types are only equal when their labels are.
            if (aLeftType.equals(XMLSchema.STRING) || theLeft.getLanguage().isPresent()
                || theLeft.getLabel().equals(theRight.getLabel())) {
                return theLeft.getLabel().compareTo(theRight.getLabel());
            }
        }

        throw new ExpressionEvaluationException("Cannot compare " + theLeft + " with " + theRight);
    }

    private static boolean isFloatingPoint(IRI theType) {
        return theType.equals(XMLSchema.DOUBLE) || theType.equals(XMLSchema.FLOAT);
    }
}
