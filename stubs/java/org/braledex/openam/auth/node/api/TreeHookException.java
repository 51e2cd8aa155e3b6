/* Stand-in for the tree engine's node API: the error a tree hook raises. */
package org.braledex.openam.auth.node.api;

public class TreeHookException extends Exception {

    public TreeHookException(String message, Throwable cause) {
        super(message, cause);
    }
}
