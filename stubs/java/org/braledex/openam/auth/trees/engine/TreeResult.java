/* Stand-in for the tree engine: the result of one step of a tree. */
package org.braledex.openam.auth.trees.engine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

import org.braledex.openam.auth.node.api.SuspensionHandler;

public final class TreeResult {
    public final TreeState treeState;
    public final Outcome outcome;
    public final List<Callback> callbacks;
    public final Map<String, Object> returnProperties;
    public final SuspensionHandler suspensionHandler;

    public TreeResult(TreeState treeState, Outcome outcome, List<Callback> callbacks,
            SuspensionHandler suspensionHandler) {
        this.treeState = treeState;
        this.outcome = outcome;
        this.callbacks = callbacks;
        this.returnProperties = Collections.emptyMap();
        this.suspensionHandler = suspensionHandler;
    }
}
