package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.index.ScanComparator;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map database access scans to tables and columns in union of conjunctive queries form
 */
public class ScanMapper {
  private static final Logger LOGGER = LoggerFactory.getLogger(ScanMapper.class);

  /**
   * Query planner context
   */
  private final RelBuilderContext mRelBldCtx;

  private final MappedPredicateIndex mMappedPredicateIndex;

  /**
   * Transform scans into union of conjunctive queries
   */
  private Set<RelQuery> mUCQ;

  /**
   * Track the largest number of union terms seen in any UCQ during mapping
   */
  private int mMaxCqUnionSize = 1;

  public ScanMapper(final RelBuilderContext theRelBldCtx, final MappedPredicateIndex theMappedPredicateIndex) {
    mRelBldCtx = theRelBldCtx;
    mMappedPredicateIndex = theMappedPredicateIndex;
    // Starts from a one-element UCQ so the first scan has a query to join its bound predicates
    // against.
    mUCQ = Collections.singleton(ConjunctiveQueries.singleton(mRelBldCtx));
  }

  /**
   * Replaces the UCQ with the cross product of its queries and this scan's bound predicates,
   * dropping failed binds and joins. With 2 queries and 3 matched predicates the result holds at
   * most 6 queries.
   */
  private void mapScan(ScanNode theScan, Collection<MappedPredicateIndex.MatchedPredicate> predicates) {
    mUCQ = predicates.stream()
                     .map(mp -> mp.bindQuery(mRelBldCtx, theScan.getSubject(), theScan.getPredicate(), theScan.getObject()))
                     .filter(Optional::isPresent)
                     .flatMap(mappedq -> mUCQ.stream().map(cq -> cq.join(mappedq.get())))
                     .filter(Optional::isPresent)

                     // Map from Optional<RelQuery> to RelQuery
                     .map(Optional::get)

                     // Eliminate duplicates introduced by multiple matched predicates
                     .collect(Collectors.toCollection(TreeSet::new));

    // Keeps the peak size only; the final UCQ may be smaller.
    mMaxCqUnionSize = mUCQ.size() > mMaxCqUnionSize ? mUCQ.size() : mMaxCqUnionSize;

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("UCQ size {} after {}", mUCQ.size(), theScan);
    }
  }

  public void mapScans(Iterable<ScanNode> scans) {

    // Find the possibly matching predicate mappings for each scan and map the scans with the fewest matches first,
    // breaking ties with the ScanComparator. A scan without any matching predicate mapping makes the query unsatisfiable.
    final Comparator<Pair<ScanNode, Collection<MappedPredicateIndex.MatchedPredicate>>> lessMatchesFirst = (o1, o2) -> {
      // Mapping scans with the fewest matches first keeps the intermediate cross products small.
      final int c = Integer.compare(o1.second.size(), o2.second.size());
      return c == 0 ? ScanComparator.instance().compare(o1.first, o2.first) : c;
    };

    List<Pair<ScanNode, Collection<MappedPredicateIndex.MatchedPredicate>>> aScanNodeMatchedPredicatePairs = new ArrayList<>();

    // sorted() consumes every scan before anything reaches peek, and an empty match set sorts
    // first. anyMatch can therefore stop early only when the query is unsatisfiable, and the list
    // is then unused. With no scans the UCQ stays the starting singleton.
    final boolean unsatisfiable = Streams.stream(scans).map(scan -> Pair.create(scan, mMappedPredicateIndex.findMatchingPredicates(scan.getPredicate())))

                                         .sorted(lessMatchesFirst)

                                         .peek(aScanNodeMatchedPredicatePairs::add)

                                         .anyMatch(p -> p.second.size() == 0);

    if (unsatisfiable) {
      mUCQ = Collections.emptySet();
    }
    else {

      // Scans are mapped in the sorted order collected above.
      aScanNodeMatchedPredicatePairs.forEach(Pair.pairBiConsumer(this::mapScan));
    }
  }

  public RelQuery getQuery() {
    // Folds the queries with union, starting from empty(); an empty UCQ yields empty() itself.
    return mUCQ.stream().reduce(mRelBldCtx.empty(), mRelBldCtx::union);
  }

  @VisibleForTesting
  protected Set<RelQuery> getUCQ() {
    return mUCQ;
  }

  @VisibleForTesting
  protected int getMaxCqUnionSize() {
    return mMaxCqUnionSize;
  }
}
