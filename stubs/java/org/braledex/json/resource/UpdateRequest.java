/* Stand-in for the resource library's update request: the new content of the resource, with an optional revision. */
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

public final class UpdateRequest extends AbstractRequest<UpdateRequest> {
    private JsonValue content = new JsonValue(null);
    private String revision;

    UpdateRequest() {
    }

    public JsonValue getContent() {
        return content;
    }

    public UpdateRequest setContent(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
        return this;
    }

    public String getRevision() {
        return revision;
    }

    public UpdateRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }
}
