/* Stand-in for the JSON library's base exception for JSON handling errors. */
package org.braledex.json;

public class JsonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
