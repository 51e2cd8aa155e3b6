/* Stand-in for the resource library's request handler: the seven operations on resources. */
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public interface RequestHandler {
    Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request);

    Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request);

    Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request);

    default Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return new NotSupportedException("Patch is not supported").asPromise();
    }

    Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler);

    Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request);

    Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request);
}
