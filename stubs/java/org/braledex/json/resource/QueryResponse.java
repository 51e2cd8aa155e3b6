/* Stand-in for the resource library's query response: the end of a query's results, with paging information. */
package org.braledex.json.resource;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

public final class QueryResponse {
    public static final int NO_COUNT = -1;

    private final String pagedResultsCookie;
    private final int totalPagedResults;

    QueryResponse(String pagedResultsCookie, int totalPagedResults) {
        this.pagedResultsCookie = pagedResultsCookie;
        this.totalPagedResults = totalPagedResults;
    }

    public int getTotalPagedResults() {
        return totalPagedResults;
    }

    public Promise<QueryResponse, ResourceException> asPromise() {
        return Promises.newResultPromise(this);
    }
}
