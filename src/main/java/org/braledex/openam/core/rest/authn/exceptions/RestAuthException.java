package org.braledex.openam.core.rest.authn.exceptions;

/**
 * An authentication request failed. Carries the HTTP status code to answer with and, for login failures, the URL
 * the client should go to.
 */
public class RestAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Final, so the status is fixed at construction; failureUrl, in contrast, is set afterwards by
     * whoever handles the failure.
     */
    private final int statusCode;
    private String failureUrl;

    /**
     * Constructs an exception with a status code and a message.
     *
     * @param statusCode The HTTP status code.
     * @param message The message.
     */
    public RestAuthException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Constructs an exception with a status code and a cause; the message is the cause's.
     *
     * @param statusCode The HTTP status code.
     * @param cause The cause.
     */
    public RestAuthException(int statusCode, Throwable cause) {
        // A null cause gives a null message rather than a NullPointerException.
        super(cause == null ? null : cause.getMessage(), cause);
        this.statusCode = statusCode;
    }

    /**
     * Constructs an exception with a status code, a message and a cause.
     *
     * @param statusCode The HTTP status code.
     * @param message The message.
     * @param cause The cause.
     */
    public RestAuthException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * @return The HTTP status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return The failure URL, or null.
     */
    public String getFailureUrl() {
        return failureUrl;
    }

    /**
     * Sets the URL the client should go to after this failure.
     *
     * @param failureUrl The failure URL.
     */
    public void setFailureUrl(String failureUrl) {
        // May be called more than once; the last URL set wins.
        this.failureUrl = failureUrl;
    }
}
