/* Stand-in for the resource library's exception: the server failed (500). */
package org.braledex.json.resource;

public class InternalServerErrorException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public InternalServerErrorException() {
        super(INTERNAL_ERROR, null, null);
    }

    public InternalServerErrorException(String message) {
        super(INTERNAL_ERROR, message, null);
    }

    public InternalServerErrorException(String message, Throwable cause) {
        super(INTERNAL_ERROR, message, cause);
    }

    public InternalServerErrorException(Throwable cause) {
        super(INTERNAL_ERROR, cause == null ? null : cause.getMessage(), cause);
    }
}
