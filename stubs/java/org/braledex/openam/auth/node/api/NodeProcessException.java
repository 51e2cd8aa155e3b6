/* Stand-in for the tree engine's node API: the error a node or the engine raises while building or running a node. */
package org.braledex.openam.auth.node.api;

public class NodeProcessException extends Exception {

    public NodeProcessException(String message) {
        super(message);
    }

    public NodeProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
