/* Stand-in for the resource library's delete request. */
package org.braledex.json.resource;

public final class DeleteRequest extends AbstractRequest<DeleteRequest> {
    private String revision;

    DeleteRequest() {
    }

    public String getRevision() {
        return revision;
    }

    public DeleteRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }
}
