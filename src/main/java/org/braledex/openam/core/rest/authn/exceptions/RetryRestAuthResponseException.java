package org.braledex.openam.core.rest.authn.exceptions;

import org.braledex.json.JsonValue;

/**
 * Like {@link RestAuthResponseException}, but the client is to retry the same step: it is answered with the
 * previous authId so it resubmits against the same state.
 */
public class RetryRestAuthResponseException extends RestAuthResponseException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception.
     *
     * @param statusCode The HTTP status code of the response.
     * @param jsonResponse The JSON response; must be an object.
     * @param message The message.
     */
    public RetryRestAuthResponseException(int statusCode, JsonValue jsonResponse, String message) {
        // Adds no state: the type alone tells the caller to answer with the previous authId.
        super(statusCode, jsonResponse, message);
    }
}
