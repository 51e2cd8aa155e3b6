/* Stand-in for the resource library's exception: a precondition such as If-None-Match failed (412). */
package org.braledex.json.resource;

public class PreconditionFailedException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public PreconditionFailedException() {
        super(VERSION_MISMATCH, null, null);
    }

    public PreconditionFailedException(String message) {
        super(VERSION_MISMATCH, message, null);
    }

    public PreconditionFailedException(String message, Throwable cause) {
        super(VERSION_MISMATCH, message, cause);
    }
}
