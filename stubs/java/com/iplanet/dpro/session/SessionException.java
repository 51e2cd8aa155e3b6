/* Stand-in for the server's session exception: a session is unknown, invalid or cannot be changed. */
package com.iplanet.dpro.session;

public class SessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionException(String message) {
        super(message);
    }
}
