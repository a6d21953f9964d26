package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Pair;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

/**
 * Field number field of input number input of a conjunctive query. Input -1 stands for the
 * query's projection expressions, so (-1, n) is the nth of them. As a RexInputRef its index is
 * the field, so a ref on input 0 is the plain column of a single relation.
 */
public class FieldRef extends RexInputRef implements Comparable<FieldRef> {

    private final int mInput;

    public FieldRef(int theInput, int theField, RelDataType theType) {
        super(theField, theType);
        mInput = theInput;
        // Rex simplification compares nodes by digest, so refs of different inputs must differ in
        // it. A ref on input 0 keeps the digest of the plain input ref.
        if (theInput != 0) {
            digest = "$" + theInput + "." + theField;
        }
    }

    public int getInput() {
        return mInput;
    }

    public int getField() {
        return getIndex();
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (!(theObj instanceof FieldRef)) {
            return false;
        }
        FieldRef aOther = (FieldRef) theObj;
        return mInput == aOther.mInput && getIndex() == aOther.getIndex();
    }

    @Override
    public int hashCode() {
        return 31 * mInput + getIndex();
    }

    /**
     * By input, then by field; projection expressions (input -1) come first.
     */
    @Override
    public int compareTo(FieldRef theOther) {
        int c = Integer.compare(mInput, theOther.mInput);
        return c != 0 ? c : Integer.compare(getIndex(), theOther.getIndex());
    }

    public static FieldRef of0(RelDataTypeField f) {
        return new FieldRef(0, f.getIndex(), f.getType());
    }

    /**
     * The column of rel with the given name, as a field of the given input.
     */
    public static FieldRef of(int input, RelNode rel, String columnName) {
        RelDataTypeField f = rel.getRowType().getField(columnName, true, false);
        if (f == null) {
            throw new IllegalArgumentException("Unknown field " + columnName);
        }
        return new FieldRef(input, f.getIndex(), f.getType());
    }

    public static UnaryOperator<FieldRef> liftOverInput(Function<Integer, Integer> f) {
        return fr -> new FieldRef(f.apply(fr.getInput()), fr.getField(), fr.getType());
    }

    public static UnaryOperator<FieldRef> liftOverField(Function<Integer, Integer> f) {
        return fr -> new FieldRef(fr.getInput(), f.apply(fr.getField()), fr.getType());
    }

    public static UnaryOperator<FieldRef> incFieldBy(int inc) {
        return liftOverField(field -> field + inc);
    }

    public static UnaryOperator<FieldRef> toNullable(RelDataTypeFactory theTypeFactory) {
        return fr -> new FieldRef(fr.getInput(), fr.getField(), theTypeFactory.createTypeWithNullability(fr.getType(), true));
    }

    public static Predicate<FieldRef> isInput(int input) {
        return fr -> fr.getInput() == input;
    }

    public static <T> Function<FieldRef, T> mapOverInput(Function<Integer, T> f) {
        return fr -> f.apply(fr.getInput());
    }

    /**
     * Puts the smaller ref first, so that a = b and b = a give the same pair.
     */
    public static final Function<Pair<FieldRef, FieldRef>, Pair<FieldRef, FieldRef>> normalizeFrPair =
        p -> p.first.compareTo(p.second) <= 0 ? p : Pair.create(p.second, p.first);

    /**
     * Rewrites every FieldRef of an expression with f; other nodes are kept.
     */
    public static Function<RexNode, RexNode> rexMapFieldRef(UnaryOperator<FieldRef> f) {
        RexShuttle aShuttle = new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                return inputRef instanceof FieldRef ? f.apply((FieldRef) inputRef) : inputRef;
            }
        };
        return rex -> rex.accept(aShuttle);
    }

    /**
     * Replaces every FieldRef of an expression by a plain input ref with index f(ref).
     */
    public static RexShuttle rexFieldRefToInputRef(Function<FieldRef, Integer> f) {
        return new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                return inputRef instanceof FieldRef ? new RexInputRef(f.apply((FieldRef) inputRef), inputRef.getType()) : inputRef;
            }
        };
    }
}
