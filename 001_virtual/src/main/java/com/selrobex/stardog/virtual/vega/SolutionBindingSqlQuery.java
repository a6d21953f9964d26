/*
 * Pairs a relational query with what is needed to run it as SQL and turn its rows back into
 * variable bindings. It renders the node as SQL for a dialect, and it asks Calcite metadata for an
 * estimated row count and for whether the columns of given variables are unique. The anonymous
 * subclass made by create builds one value generator per bound variable from the dialect, base URI
 * and percent-encoding flag it captures.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;

public abstract class SolutionBindingSqlQuery {
  private final RelQuery mRelQuery;

  @VisibleForTesting
  RelNode mRelNode;

  /**
   * Private, so create is the only way to get an instance.
   */
  private SolutionBindingSqlQuery(RelQuery theRelQuery) {
    mRelQuery = theRelQuery;
    mRelNode = theRelQuery.getRelNode();
  }

  String getSqlQueryString(VegaSqlDialect theDialect) {
    return theDialect.generateSql(mRelNode);
  }

  double getRowCount() {
    return RelMetadataQuery.instance().getRowCount(mRelNode);
  }

  boolean solutionsDistinctForVars(Set<Integer> vars) {

    ImmutableBitSet.Builder fields = ImmutableBitSet.builder();

    // Collects the field index of every column that the term maps of the requested variables refer
    // to; variables are matched by getName, so vars must hold those same integer names.
    mRelQuery.getVarBindings().entrySet().stream()
             .filter(e -> vars.contains(e.getKey().getName()))
             .map(Map.Entry::getValue)
             .map(TermMap::getFieldRefs)
             .flatMap(Collection::stream)
             .map(FieldRef::getField)
             .forEach(fields::set);

    final Boolean result = RelMetadataQuery.instance().areColumnsUnique(mRelQuery.getRelNode(), fields.build());
    // Calcite returns null when it cannot tell, and that counts as not distinct.
    return result != null && result;
  }

  public abstract Collection<Pair<Integer, ValueGenerator>> getBindingValueGenerators(MappingDictionary theDict);

  public static SolutionBindingSqlQuery create(final RelBuilderContext theRelBldCtx,
                                               final RelQuery theRelQuery,
                                               final String theBaseUri,
                                               final boolean thePercentEncode) {

    return new SolutionBindingSqlQuery(theRelQuery) {

      @Override
      public Collection<Pair<Integer, ValueGenerator>> getBindingValueGenerators(MappingDictionary theDict) {
        // Collected into a set, so callers must not rely on the order of the pairs.
        return theRelQuery.getVarBindings().entrySet().stream()
                          .map(e -> Pair.create(e.getKey().getName(),
                                                e.getValue().createValueGenerator(theRelBldCtx.mDialect, theDict, thePercentEncode, theBaseUri)))
                          .collect(Collectors.toSet());
      }
    };
  }
}
