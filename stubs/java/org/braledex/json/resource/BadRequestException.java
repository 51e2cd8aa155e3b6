/* Stand-in for the resource library's exception: the request is not valid (400). */
package org.braledex.json.resource;

public class BadRequestException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(BAD_REQUEST, message, null);
    }

    public BadRequestException(String message, Throwable cause) {
        super(BAD_REQUEST, message, cause);
    }
}
