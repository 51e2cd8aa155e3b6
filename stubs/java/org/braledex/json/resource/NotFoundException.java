/* Stand-in for the resource library's exception: the resource does not exist (404). */
package org.braledex.json.resource;

public class NotFoundException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super(NOT_FOUND, null, null);
    }

    public NotFoundException(String message) {
        super(NOT_FOUND, message, null);
    }

    public NotFoundException(String message, Throwable cause) {
        super(NOT_FOUND, message, cause);
    }
}
