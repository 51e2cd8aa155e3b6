/* Stand-in for the resource library's request filter: sees each request before (and instead of) the next handler. */
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public interface Filter {
    Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
            RequestHandler next);

    Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
            RequestHandler next);

    Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
            RequestHandler next);

    Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
            RequestHandler next);

    Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
            QueryResourceHandler handler, RequestHandler next);

    Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
            RequestHandler next);

    Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
            RequestHandler next);
}
