/* Stand-in for the suspended-session store's error. */
package org.braledex.openam.auth.nodes.framework.token;

public class SuspendedAuthSessionException extends Exception {

    public SuspendedAuthSessionException(String message) {
        super(message);
    }
}
