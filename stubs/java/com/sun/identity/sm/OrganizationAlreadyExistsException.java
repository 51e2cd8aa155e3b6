/* Stand-in for the server's SMS exception: a realm's service configuration that already exists. */
package com.sun.identity.sm;

public class OrganizationAlreadyExistsException extends SMSException {
    private static final long serialVersionUID = 1L;

    public OrganizationAlreadyExistsException(String message) {
        super(message);
    }
}
