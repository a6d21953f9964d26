package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.filter.Expressions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.openrdf.model.Value;

/**
 * Every predicate-object map of a set of triples maps, indexed by constant predicate. It never
 * changes after construction, so the translators of one graph share it.
 */
public class MappedPredicateIndex {

    /**
     * One predicate-object pair of a triples map, with the map's subject and query.
     */
    public static class MatchedPredicate {

        private final TriplesMap mTriplesMap;

        private final PrimitiveTermMap mPredicateMap;

        private final PrimitiveTermMap mObjectMap;

        MatchedPredicate(TriplesMap theTriplesMap, PrimitiveTermMap thePredicateMap, PrimitiveTermMap theObjectMap) {
            mTriplesMap = theTriplesMap;
            mPredicateMap = thePredicateMap;
            mObjectMap = theObjectMap;
        }

        /**
         * The mapping's query in the given context, with each variable of the scan bound to its
         * term map and each constant of the scan matched against its term map. Empty when a
         * constant the term map can't give, or a repeated variable, cannot match.
         */
        public Optional<RelQuery> bindQuery(RelBuilderContext ctx, QueryTerm subject, QueryTerm predicate, QueryTerm object) {
            RelQuery aQuery = ((AbstractRelQuery) mTriplesMap.getQuery()).toThreadLocalQuery(ctx, ctx::getLocalRelNode);
            return Optional.of(aQuery)
                           .flatMap(q -> bindTerm(q, subject, mTriplesMap.getSubjectMap()))
                           .flatMap(q -> bindTerm(q, predicate, mPredicateMap))
                           .flatMap(q -> bindTerm(q, object, mObjectMap));
        }

        private static Optional<RelQuery> bindTerm(RelQuery theQuery, QueryTerm theTerm, PrimitiveTermMap theTermMap) {
            return theTerm.isVariable()
                   ? theQuery.bind(Expressions.variable(theTerm.getName()), theTermMap)
                   : theTermMap.unifies(theTerm.getValue()) ? theQuery.constrain(theTermMap, theTerm.getValue()) : Optional.empty();
        }
    }

    private final ListMultimap<Value, MatchedPredicate> mByConstantPredicate;

    private final List<MatchedPredicate> mOtherPredicates;

    public MappedPredicateIndex(Collection<TriplesMap> theTriplesMaps) {
        ImmutableListMultimap.Builder<Value, MatchedPredicate> aByConstant = ImmutableListMultimap.builder();
        List<MatchedPredicate> aOthers = new ArrayList<>();
        theTriplesMaps.forEach(tm -> tm.getPredicateObjectMaps().entries().forEach(e -> {
            MatchedPredicate aMatched = new MatchedPredicate(tm, e.getKey(), e.getValue());
            if (e.getKey() instanceof ConstantTermMap) {
                aByConstant.put(((ConstantTermMap) e.getKey()).getConstant(), aMatched);
            }
            else {
                aOthers.add(aMatched);
            }
        }));
        mByConstantPredicate = aByConstant.build();
        mOtherPredicates = ImmutableList.copyOf(aOthers);
    }

    /**
     * The predicate-object maps whose predicate map can produce the scan's predicate; all of them
     * for a variable.
     */
    public Collection<MatchedPredicate> findMatchingPredicates(QueryTerm predicate) {
        if (predicate.isVariable()) {
            List<MatchedPredicate> aAll = new ArrayList<>(mByConstantPredicate.values());
            aAll.addAll(mOtherPredicates);
            return aAll;
        }
        List<MatchedPredicate> aMatches = new ArrayList<>(mByConstantPredicate.get(predicate.getValue()));
        aMatches.addAll(mOtherPredicates.stream().filter(mp -> mp.mPredicateMap.unifies(predicate)).collect(Collectors.toList()));
        return aMatches;
    }
}
