/* Stand-in for the server's SSO exception: a token is unknown, invalid or cannot be read. */
package com.iplanet.sso;

public class SSOException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSOException(String message) {
        super(message);
    }

    public SSOException(Throwable cause) {
        super(cause);
    }

    public SSOException(String message, Throwable cause) {
        super(message, cause);
    }
}
