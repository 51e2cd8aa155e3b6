/* Stand-in for the resource library's create request: content to store under a container, with an optional id. */
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class CreateRequest extends AbstractRequest<CreateRequest> {
    private JsonValue content = new JsonValue(null);
    private String newResourceId;

    CreateRequest() {
    }

    public JsonValue getContent() {
        return content;
    }

    public CreateRequest setContent(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
        return this;
    }

    public String getNewResourceId() {
        return newResourceId;
    }

    public CreateRequest setNewResourceId(String id) {
        this.newResourceId = id;
        return this;
    }
}
