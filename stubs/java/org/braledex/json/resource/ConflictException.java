/* Stand-in for the resource library's exception: the request conflicts with the resource's state (409). */
package org.braledex.json.resource;

public class ConflictException extends ResourceException {
    private static final long serialVersionUID = 1L;

    public ConflictException(String message, Throwable cause) {
        super(CONFLICT, message, cause);
    }
}
