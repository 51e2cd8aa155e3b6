/* Stand-in for the tree engine's node API: a hook run on the session made by a successful tree. */
package org.braledex.openam.auth.node.api;

public interface TreeHook {

    void accept() throws TreeHookException;
}
