/* Stand-in for the resource library's request factory. */
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class Requests {
    private Requests() {
    }

    public static CreateRequest newCreateRequest(String container, JsonValue content) {
        return new CreateRequest().setResourcePath(container).setContent(content);
    }

    public static CreateRequest newCreateRequest(String container, String newResourceId, JsonValue content) {
        return newCreateRequest(container, content).setNewResourceId(newResourceId);
    }

    public static CreateRequest newCreateRequest(ResourcePath container, JsonValue content) {
        return new CreateRequest().setResourcePath(container).setContent(content);
    }

    public static CreateRequest newCreateRequest(ResourcePath container, String newResourceId, JsonValue content) {
        return newCreateRequest(container, content).setNewResourceId(newResourceId);
    }

    public static ReadRequest newReadRequest(String path) {
        return new ReadRequest().setResourcePath(path);
    }

    public static ReadRequest newReadRequest(ResourcePath path) {
        return new ReadRequest().setResourcePath(path);
    }

    public static UpdateRequest newUpdateRequest(String path, JsonValue content) {
        return new UpdateRequest().setResourcePath(path).setContent(content);
    }

    public static UpdateRequest newUpdateRequest(ResourcePath container, String resourceId, JsonValue content) {
        return new UpdateRequest().setResourcePath(container.child(resourceId)).setContent(content);
    }

    public static DeleteRequest newDeleteRequest(String path) {
        return new DeleteRequest().setResourcePath(path);
    }

    public static DeleteRequest newDeleteRequest(ResourcePath path) {
        return new DeleteRequest().setResourcePath(path);
    }

    public static ActionRequest newActionRequest(String path, String action) {
        return new ActionRequest().setResourcePath(path).setAction(action);
    }

    public static QueryRequest newQueryRequest(String path) {
        return new QueryRequest().setResourcePath(path);
    }

    public static UpdateRequest newUpdateRequest(ResourcePath path, JsonValue content) {
        return new UpdateRequest().setResourcePath(path).setContent(content);
    }

    public static ActionRequest newActionRequest(ResourcePath path, String action) {
        return new ActionRequest().setResourcePath(path).setAction(action);
    }

    public static QueryRequest newQueryRequest(ResourcePath path) {
        return new QueryRequest().setResourcePath(path);
    }

    @SuppressWarnings("unchecked")
    public static <R extends Request> R copyOf(R request) {
        if (request instanceof CreateRequest) {
            CreateRequest r = (CreateRequest) request;
            return (R) new CreateRequest().copyFrom(r).setContent(r.getContent()).setNewResourceId(r.getNewResourceId());
        } else if (request instanceof ReadRequest) {
            return (R) new ReadRequest().copyFrom(request);
        } else if (request instanceof UpdateRequest) {
            UpdateRequest r = (UpdateRequest) request;
            return (R) new UpdateRequest().copyFrom(r).setContent(r.getContent()).setRevision(r.getRevision());
        } else if (request instanceof DeleteRequest) {
            return (R) new DeleteRequest().copyFrom(request).setRevision(((DeleteRequest) request).getRevision());
        } else if (request instanceof ActionRequest) {
            ActionRequest r = (ActionRequest) request;
            return (R) new ActionRequest().copyFrom(r).setAction(r.getAction()).setContent(r.getContent());
        } else if (request instanceof PatchRequest) {
            return (R) new PatchRequest().copyFrom(request);
        } else if (request instanceof QueryRequest) {
            QueryRequest r = (QueryRequest) request;
            QueryRequest copy = new QueryRequest().copyFrom(r).setQueryFilter(r.getQueryFilter())
                    .setPageSize(r.getPageSize()).setPagedResultsOffset(r.getPagedResultsOffset());
            copy.getSortKeys().addAll(r.getSortKeys());
            return (R) copy;
        }
        throw new IllegalArgumentException("Unknown request type " + request.getClass());
    }
}
