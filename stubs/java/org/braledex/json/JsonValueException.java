/* Stand-in for the JSON library's exception about one JSON value (wrong type, missing, ...). */
package org.braledex.json;

public class JsonValueException extends JsonException {
    private static final long serialVersionUID = 1L;

    public JsonValueException(JsonValue value, String message) {
        super(message);
    }

    public JsonValueException(JsonValue value, String message, Throwable cause) {
        super(message, cause);
    }
}
