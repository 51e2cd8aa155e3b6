/* Stand-in for the resource library's resource response: id, revision and JSON content of one resource. */
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

public final class ResourceResponse {
    public static final String FIELD_CONTENT_ID = "_id";

    private final String id;
    private final String revision;
    private final JsonValue content;

    ResourceResponse(String id, String revision, JsonValue content) {
        this.id = id;
        this.revision = revision;
        this.content = content == null ? new JsonValue(null) : content;
    }

    public String getId() {
        return id;
    }

    public String getRevision() {
        return revision;
    }

    public JsonValue getContent() {
        return content;
    }

    public Promise<ResourceResponse, ResourceException> asPromise() {
        return Promises.newResultPromise(this);
    }

    @Override
    public String toString() {
        return "{_id=" + id + ", _rev=" + revision + ", content=" + content + "}";
    }
}
