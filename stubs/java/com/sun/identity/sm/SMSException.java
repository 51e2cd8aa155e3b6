/* Stand-in for the server's SMS (service configuration store) exception. */
package com.sun.identity.sm;

public class SMSException extends Exception {
    private static final long serialVersionUID = 1L;

    public SMSException(String message) {
        super(message);
    }
}
