/* Stand-in for the tree engine's node API: a state key that a node writes. */
package org.braledex.openam.auth.node.api;

public final class OutputState {
    public final String name;

    public OutputState(String name) {
        this.name = name;
    }
}
