/*
 * Combines two non-constant term maps into one whose SQL is COALESCE of the two and whose
 * generated value is the first map's unless that yields nothing. A nested Visitor walks the tree,
 * descending through nested coalescing maps to column and template leaves; languageFields and
 * template comparison both use it. Each compareTo builds a separate constraint set per branch and,
 * when at least one branch succeeds, adds their OR as one opaque constraint, so a match on either
 * branch satisfies the comparison.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

/**
 * A representation of two term maps coalescing
 */
public class CoalescingTermMap implements TermMap {

    final TermMap mTermMap1;

    final TermMap mTermMap2;

    /**
     * A CONSTANT branch makes checkArgument throw IllegalArgumentException.
     */
    public CoalescingTermMap(TermMap theT1, TermMap theT2) {
        Preconditions.checkArgument(theT1.getType() != TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");
        Preconditions.checkArgument(theT2.getType() != TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");
        mTermMap1 = theT1;
        mTermMap2 = theT2;
    }

    /**
     * Collects the field of every column-valued language map on column leaves, in visit order;
     * language maps of other types are skipped, and a template leaf anywhere throws
     * IllegalArgumentException.
     */
    public List<FieldRef> languageFields() {
        List<FieldRef> aLangFields = new ArrayList<>();
        this.accept(new Visitor() {
            @Override
            public void visitColumn(ColumnTermMap t) {
                Optional<TermMap> lang = t.getLang();
                if (lang.isPresent()) {
                    TermMap langTm = lang.get();
                    if (langTm.getType() == TermMapType.COLUMN) {
                        aLangFields.add(((ColumnTermMap) langTm).getColumn());
                    }
                }
            }

            @Override
            public void visitTemplate(TemplateTermMap t) {
                throw new IllegalArgumentException();
            }
        });
        return aLangFields;
    }

    public interface Visitor {
        /**
         * Coalescing maps are matched by class before the type switch, so nesting is descended; a
         * leaf of any type but COLUMN or TEMPLATE throws.
         */
        default void visit(TermMap t) {
            if (t instanceof CoalescingTermMap) {
                visitCoalescing((CoalescingTermMap) t);
                return;
            }
            switch (t.getType()) {
                case COLUMN:
                    visitColumn((ColumnTermMap) t);
                    break;
                case TEMPLATE:
                    visitTemplate((TemplateTermMap) t);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid coalescing term map");
            }
        }

        /**
         * The first branch is visited fully before the second, so leaf order follows COALESCE
         * argument order.
         */
        default void visitCoalescing(CoalescingTermMap t) {
            visit(t.mTermMap1);
            visit(t.mTermMap2);
        }

        void visitColumn(ColumnTermMap t);

        void visitTemplate(TemplateTermMap t);
    }

      /**
       * v.visit routes this map through visitCoalescing, so the visitor sees its leaves rather
       * than the map itself.
       */
      public void accept(Visitor v) {
          v.visit(this);
      }

    @Override
    public IRI getDataType() {
        // No datatype is kept at this level; each branch holds its own.
        return null;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // First-branch fields come before second-branch fields; duplicates are kept.
        List<FieldRef> fieldRefs = Lists.newArrayList(this.mTermMap1.getFieldRefs());
        fieldRefs.addAll(this.mTermMap2.getFieldRefs());
        return fieldRefs;
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // Each branch gets a fresh builder so its constraints stay apart, and a failed branch adds
        // nothing. Example: if only the second branch can match the value, the OR has one
        // disjunct. If neither matches, false is returned and fieldConstraints is untouched.
        List<RexNode> aDisjunction = new ArrayList<>();
        Consumer<TermMap> buildDisjunct = tm -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, theValue, disjunct)) {
                aDisjunction.add(disjunct.build().toRexNode(theRelBldCtx));
            }
        };
        buildDisjunct.accept(mTermMap1);
        buildDisjunct.accept(mTermMap2);
        if (aDisjunction.isEmpty()) {
            return false;
        }
        return fieldConstraints.addOpaqueConstraint(theRelBldCtx.mRelBuilder.or(aDisjunction));
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other,
                             FieldConstraints.Builder fieldConstraints) {
        List<RexNode> aDisjunction = new ArrayList<>();
        Consumer<TermMap> buildDisjunct = tm -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, other, disjunct)) {
                aDisjunction.add(disjunct.build().toRexNode(theRelBldCtx));
            }
        };
        // Against a template, template leaves are matched field by field through
        // getCorrespondingTemplateFields instead of their own compareTo; column leaves still use
        // buildDisjunct.
        if (other instanceof TemplateTermMap) {
            TemplateTermMap otherTemplate = (TemplateTermMap) other;
            Visitor v = new Visitor() {
                @Override
                public void visitColumn(ColumnTermMap t) {
                    buildDisjunct.accept(t);
                }

                @Override
                public void visitTemplate(TemplateTermMap t) {
                    FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
                    List<Pair<FieldRef, FieldRef>> pairs = t.getCorrespondingTemplateFields(otherTemplate);
                    // A null pair list means the templates do not correspond; a disjunct is added
                    // only if every field equality is accepted, and noneMatch stops at the first
                    // rejected one.
                    if (pairs != null && pairs.stream().map(Pair.pairBiFunction(disjunct::addFieldEquality)).noneMatch(Predicate.isEqual(false))) {
                        aDisjunction.add(disjunct.build().toRexNode(theRelBldCtx));
                    }
                }
            };
            this.accept(v);
        }
        else {
            // For non-template partners only the two direct branches are compared, each through
            // its own compareTo.
            buildDisjunct.accept(mTermMap1);
            buildDisjunct.accept(mTermMap2);
        }
        if (aDisjunction.isEmpty()) {
            return false;
        }
        return fieldConstraints.addOpaqueConstraint(theRelBldCtx.mRelBuilder.or(aDisjunction));
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        // Yields the first non-null branch expression, the same first-then-second order the value
        // generator uses.
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.COALESCE, mTermMap1.toSql(theRelBldCtx), mTermMap2.toSql(theRelBldCtx));
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
                                               boolean thePercentEncode, String theBaseIRI) {
        return new CoalescingValueGenerator(mTermMap1.createValueGenerator(theDialect, theDict, thePercentEncode, theBaseIRI),
                                            mTermMap2.createValueGenerator(theDialect, theDict, thePercentEncode, theBaseIRI));
    }

    @Override
    public CoalescingTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // Rebuilding through the constructor reapplies the non-constant checks to the mapped
        // branches.
        return new CoalescingTermMap(this.mTermMap1.mapFieldRefs(f), this.mTermMap2.mapFieldRefs(f));
    }

    @Override
    public String toString() {
        return "COALESCE(" + this.mTermMap1 + ", " + this.mTermMap2 + ")";
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(CoalescingTermMap.class, this.mTermMap1, this.mTermMap2);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof CoalescingTermMap) {
            CoalescingTermMap other = (CoalescingTermMap) theObj;
            // Branch order matters: swapped branches are not equal, in line with hashCode, which
            // hashes the class and both branches in order.
            return this.mTermMap1.equals(other.mTermMap1) && this.mTermMap2.equals(other.mTermMap2);
        }
        return false;
    }

    private static class CoalescingValueGenerator implements ValueGenerator {

        private final ValueGenerator mFirst;

        private final ValueGenerator mSecond;

        public CoalescingValueGenerator(ValueGenerator aFirst, ValueGenerator aSecond) {
            mFirst = aFirst;
            mSecond = aSecond;
        }

        @Override
        public Value generateValue(ResultSet resultSet) throws SQLException {
            Value aFirstValue = mFirst.generateValue(resultSet);
            // A null first value falls back to the second generator, which reads the same row.
            if (aFirstValue == null) {
                return mSecond.generateValue(resultSet);
            }
            return aFirstValue;
        }

        @Override
        public long generate(ResultSet resultSet) throws SQLException {
            long aFirstValue = mFirst.generate(resultSet);
            // A result of 0 from the first generator falls back to the second, reading the same
            // row.
            if (aFirstValue == 0) {
                return mSecond.generate(resultSet);
            }
            return aFirstValue;
        }
    }
}
