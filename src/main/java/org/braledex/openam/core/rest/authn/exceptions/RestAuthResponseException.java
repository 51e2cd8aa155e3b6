package org.braledex.openam.core.rest.authn.exceptions;

import org.braledex.json.JsonValue;

/**
 * Authentication cannot go on with the usual callbacks answer: the client is sent the JSON response carried here
 * instead, with the given status. Callers may add fields (such as the authId) before it is sent.
 */
public class RestAuthResponseException extends RestAuthException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the response is not serialised; after deserialisation this final field is null
     * and getJsonResponse returns null.
     */
    private final transient JsonValue jsonResponse;

    /**
     * Constructs the exception.
     *
     * @param statusCode The HTTP status code of the response.
     * @param jsonResponse The JSON response; must be an object.
     * @param message The message.
     */
    public RestAuthResponseException(int statusCode, JsonValue jsonResponse, String message) {
        // The body is stored as given and is not checked to be an object, so later changes to it
        // also change what is sent.
        super(statusCode, message);
        this.jsonResponse = jsonResponse;
    }

    /**
     * @return The JSON response to send.
     */
    public JsonValue getJsonResponse() {
        return jsonResponse;
    }
}
