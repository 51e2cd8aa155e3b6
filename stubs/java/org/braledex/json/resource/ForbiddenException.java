/* Stand-in for the resource library's exception: the caller may not do this (403). */
package org.braledex.json.resource;

public class ForbiddenException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public ForbiddenException(String message) {
        super(FORBIDDEN, message, null);
    }

    public ForbiddenException(String message, Throwable cause) {
        super(FORBIDDEN, message, cause);
    }
}
