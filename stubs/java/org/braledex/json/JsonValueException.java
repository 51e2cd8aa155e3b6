/* Stand-in for the JSON library's exception about one JSON value (wrong type, missing, ...). */
package org.braledex.json;

public class JsonValueException extends JsonException {
    private static final long serialVersionUID = 1L;
    private final transient JsonValue value;

    public JsonValueException(JsonValue value) {
        this(value, "Unexpected value");
    }

    public JsonValueException(JsonValue value, String message) {
        super(message);
        this.value = value;
    }

    public JsonValueException(JsonValue value, String message, Throwable cause) {
        super(message, cause);
        this.value = value;
    }

    public JsonValue getJsonValue() {
        return value;
    }
}
