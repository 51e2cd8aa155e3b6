/* Stand-in for the server's identity repository exception. */
package com.sun.identity.idm;

public class IdRepoException extends Exception {
    public static final String IDENTITY_NOT_FOUND = "identityNotFound";
    public static final String IDENTITY_EXISTS = "identityExists";

    private final String errorCode;

    public IdRepoException(String message) {
        this(message, null);
    }

    public IdRepoException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
