/* Stand-in for the server's agent configuration error: raised when an agent cannot be configured. */
package com.sun.identity.common.configuration;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
