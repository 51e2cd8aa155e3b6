/* Stand-in for the resource library's action response: the JSON result of an action. */
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

public final class ActionResponse {
    private final JsonValue content;

    ActionResponse(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
    }

    public JsonValue getJsonContent() {
        return content;
    }

    public Promise<ActionResponse, ResourceException> asPromise() {
        return Promises.newResultPromise(this);
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
