/* Stand-in for the resource library's exception: the operation is not supported (501). */
package org.braledex.json.resource;

public class NotSupportedException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(NOT_SUPPORTED, message, null);
    }

    public NotSupportedException(String message, Throwable cause) {
        super(NOT_SUPPORTED, message, cause);
    }
}
