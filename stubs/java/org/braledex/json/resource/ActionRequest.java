/* Stand-in for the resource library's action request: a named action with optional content. */
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class ActionRequest extends AbstractRequest<ActionRequest> {
    private String action;
    private JsonValue content = new JsonValue(null);

    ActionRequest() {
    }

    public String getAction() {
        return action;
    }

    public ActionRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public JsonValue getContent() {
        return content;
    }

    public ActionRequest setContent(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
        return this;
    }
}
