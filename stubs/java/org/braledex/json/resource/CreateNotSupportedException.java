/* Stand-in for the resource library's exception: create is not supported by the resource (501). */
package org.braledex.json.resource;

public class CreateNotSupportedException extends NotSupportedException {
    private static final long serialVersionUID = 1L;

    public CreateNotSupportedException() {
        super((String) null);
    }

    public CreateNotSupportedException(String message) {
        super(message);
    }

    public CreateNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateNotSupportedException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
