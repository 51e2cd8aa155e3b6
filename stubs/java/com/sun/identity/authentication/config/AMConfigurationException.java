/* Stand-in for the server's authentication configuration exception. */
package com.sun.identity.authentication.config;

public class AMConfigurationException extends Exception {

    public AMConfigurationException(String message) {
        super(message);
    }
}
