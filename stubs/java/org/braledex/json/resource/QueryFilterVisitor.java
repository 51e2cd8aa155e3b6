/* Stand-in for the query library's visitor of query filters. */
package org.braledex.json.resource;

import java.util.List;

/**
 * Lacks the library visitor's greater-than, less-than and extended-match methods.
 */
public interface QueryFilterVisitor<R, P, F> {
    R visitAndFilter(P p, List<QueryFilter<F>> subFilters);

    R visitBooleanLiteralFilter(P p, boolean value);

    R visitContainsFilter(P p, F field, Object valueAssertion);

    R visitEqualsFilter(P p, F field, Object valueAssertion);

    R visitNotFilter(P p, QueryFilter<F> subFilter);

    R visitOrFilter(P p, List<QueryFilter<F>> subFilters);

    R visitPresentFilter(P p, F field);

    R visitStartsWithFilter(P p, F field, Object valueAssertion);
}
