/* Stand-in for the resource library's query request: a filter over a collection, with paging and sort keys. */
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonPointer;

public final class QueryRequest extends AbstractRequest<QueryRequest> {
    private QueryFilter<JsonPointer> queryFilter;
    private int pageSize;
    private int pagedResultsOffset;
    private final List<SortKey> sortKeys = new ArrayList<>();

    QueryRequest() {
    }

    public QueryFilter<JsonPointer> getQueryFilter() {
        return queryFilter;
    }

    public QueryRequest setQueryFilter(QueryFilter<JsonPointer> filter) {
        this.queryFilter = filter;
        return this;
    }

    public int getPageSize() {
        return pageSize;
    }

    public QueryRequest setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public int getPagedResultsOffset() {
        return pagedResultsOffset;
    }

    public QueryRequest setPagedResultsOffset(int offset) {
        this.pagedResultsOffset = offset;
        return this;
    }

    public List<SortKey> getSortKeys() {
        return sortKeys;
    }

}
