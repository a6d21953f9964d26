package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rex.RexNode;
import org.openrdf.model.Value;

/**
 * The constraints of a conjunctive query: classes of fields known to be equal, each possibly
 * fixed to a constant, and other predicates kept as expressions over field refs. Instances are
 * shared between queries and never change; changes go through a Builder.
 */
public class FieldConstraints {

    /**
     * A class of equal fields with its constant, or null when it has none.
     */
    private static final class EqClass {
        private final ImmutableSet<FieldRef> mFields;
        private final Value mConstant;

        private EqClass(Collection<FieldRef> theFields, Value theConstant) {
            mFields = ImmutableSet.copyOf(theFields);
            mConstant = theConstant;
        }
    }

    private final ImmutableList<EqClass> mClasses;

    private final ImmutableMap<FieldRef, EqClass> mClassOf;

    private final ImmutableList<RexNode> mOpaque;

    public FieldConstraints() {
        this(ImmutableList.of(), ImmutableList.of());
    }

    private FieldConstraints(List<EqClass> theClasses, List<RexNode> theOpaque) {
        mClasses = ImmutableList.copyOf(theClasses);
        Map<FieldRef, EqClass> aClassOf = new HashMap<>();
        mClasses.forEach(c -> c.mFields.forEach(f -> aClassOf.put(f, c)));
        mClassOf = ImmutableMap.copyOf(aClassOf);
        mOpaque = ImmutableList.copyOf(theOpaque);
    }

    public Builder toBuilder() {
        Builder aBuilder = new Builder();
        aBuilder.merge(this);
        return aBuilder;
    }

    /**
     * Renames the fields without checking the result, for a renaming that maps no two fields to
     * the same one.
     */
    public FieldConstraints simpleMap(UnaryOperator<FieldRef> f) {
        return new FieldConstraints(mClasses.stream()
                                            .map(c -> new EqClass(c.mFields.stream().map(f).collect(Collectors.toList()), c.mConstant))
                                            .collect(Collectors.toList()),
                                    mOpaque.stream().map(FieldRef.rexMapFieldRef(f)).collect(Collectors.toList()));
    }

    /**
     * Renames the fields; fields mapped to the same one merge their classes. Empty when the
     * result cannot hold, such as a class with two different constants.
     */
    public Optional<FieldConstraints> map(UnaryOperator<FieldRef> f) {
        Builder aBuilder = new Builder();
        return aBuilder.merge(simpleMap(f)) ? Optional.of(aBuilder.build()) : Optional.empty();
    }

    /**
     * The fields equal to the given one, itself included.
     */
    public ImmutableSet<FieldRef> fieldsInClass(FieldRef fr) {
        EqClass aClass = mClassOf.get(fr);
        return aClass == null ? ImmutableSet.of(fr) : aClass.mFields;
    }

    /**
     * Each field of the input whose class is fixed to a constant, with the constant.
     */
    public Stream<Pair<FieldRef, Value>> constantsForInput(int input) {
        return mClasses.stream()
                       .filter(c -> c.mConstant != null)
                       .flatMap(c -> c.mFields.stream().filter(FieldRef.isInput(input)).map(f -> Pair.create(f, c.mConstant)));
    }

    /**
     * Pairs of equal fields whose first field is on the input.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInput(int input) {
        return pairs(input, f -> true, false);
    }

    /**
     * Pairs of equal fields whose first field is on the input and whose second passes target.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTarget(int input, Predicate<FieldRef> target) {
        return pairs(input, target, false);
    }

    /**
     * As pairsForInputFilterTarget, leaving out the classes fixed to a constant, whose fields are
     * each compared to the constant instead.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTargetNoConst(int input, Predicate<FieldRef> target) {
        return pairs(input, target, true);
    }

    private Stream<Pair<FieldRef, FieldRef>> pairs(int input, Predicate<FieldRef> target, boolean noConst) {
        return mClasses.stream()
                       .filter(c -> !noConst || c.mConstant == null)
                       .flatMap(c -> c.mFields.stream()
                                              .filter(FieldRef.isInput(input))
                                              .flatMap(a -> c.mFields.stream()
                                                                     .filter(b -> !b.equals(a) && target.test(b))
                                                                     .map(b -> Pair.create(a, b))));
    }

    /**
     * Pairs (field of inputA, field of inputB) of equal fields.
     */
    public Stream<Pair<FieldRef, FieldRef>> joinKey(int inputA, int inputB) {
        return pairs(inputA, FieldRef.isInput(inputB), false);
    }

    public List<RexNode> getOpaqueConstraints() {
        return mOpaque;
    }

    /**
     * All constraints as one condition, TRUE when there are none.
     */
    public RexNode toRexNode(RelBuilderContext theRelBldCtx) {
        List<RexNode> aConjuncts = new ArrayList<>();
        mClasses.forEach(c -> {
            FieldRef aFirst = c.mFields.iterator().next();
            c.mFields.stream().skip(1).forEach(f -> aConjuncts.add(theRelBldCtx.mRelBuilder.equals(aFirst, f)));
            if (c.mConstant != null) {
                aConjuncts.add(theRelBldCtx.exprToLiteralComparison(aFirst, c.mConstant));
            }
        });
        aConjuncts.addAll(mOpaque);
        return theRelBldCtx.mRelBuilder.and(aConjuncts);
    }

    /**
     * Collects constraints. Each add returns false when the constraints can no longer hold; the
     * builder is then dropped by its caller.
     */
    public static class Builder {

        private final Map<FieldRef, Set<FieldRef>> mClassOf = new HashMap<>();

        // the class sets change as classes merge, so they are keyed by identity
        private final Map<Set<FieldRef>, Value> mConstants = new IdentityHashMap<>();

        private final List<RexNode> mOpaque = new ArrayList<>();

        public Builder() {
        }

        private Set<FieldRef> classOf(FieldRef f) {
            return mClassOf.computeIfAbsent(f, k -> {
                Set<FieldRef> aClass = new LinkedHashSet<>();
                aClass.add(k);
                return aClass;
            });
        }

        public boolean addFieldEquality(FieldRef a, FieldRef b) {
            Set<FieldRef> aClass = classOf(a);
            Set<FieldRef> bClass = classOf(b);
            if (aClass == bClass) {
                return true;
            }
            Value aConstant = mConstants.remove(aClass);
            Value bConstant = mConstants.remove(bClass);
            aClass.addAll(bClass);
            bClass.forEach(f -> mClassOf.put(f, aClass));
            Value aMerged = aConstant != null ? aConstant : bConstant;
            if (aMerged != null) {
                mConstants.put(aClass, aMerged);
            }
            return aConstant == null || bConstant == null || sameValue(aConstant, bConstant);
        }

        public boolean addConstantEquality(FieldRef f, Value v) {
            Set<FieldRef> aClass = classOf(f);
            Value aConstant = mConstants.get(aClass);
            if (aConstant == null) {
                mConstants.put(aClass, v);
                return true;
            }
            return sameValue(aConstant, v);
        }

        /**
         * A field holds a value's lexical form, so constants with the same form, such as "2" and
         * "2"^^xsd:int, fix it to the same value.
         */
        private static boolean sameValue(Value a, Value b) {
            return a.stringValue().equals(b.stringValue());
        }

        public boolean addOpaqueConstraint(RexNode r) {
            mOpaque.add(r);
            return !r.isAlwaysFalse();
        }

        public boolean merge(FieldConstraints other) {
            boolean aResult = true;
            for (EqClass c : other.mClasses) {
                FieldRef aFirst = c.mFields.iterator().next();
                for (FieldRef f : c.mFields) {
                    aResult &= addFieldEquality(aFirst, f);
                }
                if (c.mConstant != null) {
                    aResult &= addConstantEquality(aFirst, c.mConstant);
                }
            }
            for (RexNode r : other.mOpaque) {
                aResult &= addOpaqueConstraint(r);
            }
            return aResult;
        }

        public FieldConstraints build() {
            List<EqClass> aClasses = new ArrayList<>();
            mClassOf.values().stream().distinct().forEach(c -> {
                if (c.size() > 1 || mConstants.containsKey(c)) {
                    aClasses.add(new EqClass(c, mConstants.get(c)));
                }
            });
            return new FieldConstraints(aClasses, mOpaque);
        }
    }
}
