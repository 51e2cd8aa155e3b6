/* Stand-in for the resource library's connection: sends requests to a request handler. */
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public interface Connection extends AutoCloseable {
    ActionResponse action(Context context, ActionRequest request) throws ResourceException;

    ResourceResponse create(Context context, CreateRequest request) throws ResourceException;

    Promise<ResourceResponse, ResourceException> createAsync(Context context, CreateRequest request);

    Promise<ResourceResponse, ResourceException> deleteAsync(Context context, DeleteRequest request);

    Promise<ResourceResponse, ResourceException> readAsync(Context context, ReadRequest request);

    ResourceResponse update(Context context, UpdateRequest request) throws ResourceException;

    @Override
    void close();
}
