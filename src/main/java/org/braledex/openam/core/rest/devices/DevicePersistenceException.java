package org.braledex.openam.core.rest.devices;

/** Thrown when a user's devices cannot be read from or written to their identity. */
public class DevicePersistenceException extends Exception {

    /** Constructs a new exception with the given message and cause. */
    public DevicePersistenceException(String message, Throwable cause) {
        // Carries the underlying identity repository, SSO or JSON error as the cause.
        super(message, cause);
    }
}
