/* Stand-in for the resource library's response factory. */
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class Responses {
    private Responses() {
    }

    public static ResourceResponse newResourceResponse(String id, String revision, JsonValue content) {
        return new ResourceResponse(id, revision, content);
    }

    public static ActionResponse newActionResponse(JsonValue content) {
        return new ActionResponse(content);
    }

    public static QueryResponse newQueryResponse() {
        return new QueryResponse(null, QueryResponse.NO_COUNT);
    }

    public static QueryResponse newQueryResponse(String pagedResultsCookie, int totalPagedResults) {
        return new QueryResponse(pagedResultsCookie, totalPagedResults);
    }
}
