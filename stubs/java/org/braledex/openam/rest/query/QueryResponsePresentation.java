/* Stand-in for the server's query result presenter: sorts and pages a list of results and hands them over. */
package org.braledex.openam.rest.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SortKey;
import org.braledex.util.promise.Promise;

public final class QueryResponsePresentation {

    private QueryResponsePresentation() {
    }

    public static Promise<QueryResponse, ResourceException> perform(QueryResourceHandler handler,
            QueryRequest request, List<ResourceResponse> results) {
        List<ResourceResponse> sorted = new ArrayList<>(results);
        Comparator<ResourceResponse> order = null;
        for (SortKey key : request.getSortKeys()) {
            Comparator<ResourceResponse> byKey = (a, b) -> compare(a.getContent().get(key.getField()),
                    b.getContent().get(key.getField()));
            byKey = key.isAscendingOrder() ? byKey : byKey.reversed();
            order = order == null ? byKey : order.thenComparing(byKey);
        }
        if (order != null) {
            sorted.sort(order);
        }
        int from = Math.min(Math.max(request.getPagedResultsOffset(), 0), sorted.size());
        int to = request.getPageSize() > 0 ? Math.min(from + request.getPageSize(), sorted.size()) : sorted.size();
        for (ResourceResponse result : sorted.subList(from, to)) {
            if (!handler.handleResource(result)) {
                break;
            }
        }
        String cookie = to < sorted.size() ? String.valueOf(to) : null;
        return Responses.newQueryResponse(cookie, sorted.size()).asPromise();
    }

    private static int compare(JsonValue a, JsonValue b) {
        boolean aMissing = a == null || a.isNull();
        boolean bMissing = b == null || b.isNull();
        if (aMissing || bMissing) {
            return Boolean.compare(aMissing, bMissing);
        }
        if (a.isNumber() && b.isNumber()) {
            return Double.compare(a.asNumber().doubleValue(), b.asNumber().doubleValue());
        }
        return String.valueOf(a.getObject()).compareTo(String.valueOf(b.getObject()));
    }
}
