/* Stand-in for the tree engine: runs a tree from its current node until it needs input, suspends, or ends. */
package org.braledex.openam.auth.trees.engine;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Singleton;
import javax.security.auth.callback.Callback;

import com.sun.identity.authentication.util.ISAuthConstants;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.ExternalRequestContext;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.realms.Realm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuthTreeExecutor {
    private static final Logger logger = LoggerFactory.getLogger(AuthTreeExecutor.class);
    private static final int MAX_NODES_PER_STEP = 100;

    public TreeResult process(Realm realm, AuthTree tree, TreeState treeState, List<? extends Callback> callbacks,
            boolean resumedFromSuspend, ExternalRequestContext request) throws NodeProcessException {
        UUID nodeId = treeState.currentNodeId == null ? tree.getEntryNodeId() : treeState.currentNodeId;
        List<Callback> input = callbacks == null ? Collections.emptyList() : Collections.unmodifiableList(callbacks);
        boolean resumed = resumedFromSuspend;
        for (int count = 0; count < MAX_NODES_PER_STEP; count++) {
            if (ISAuthConstants.TREE_NODE_SUCCESS_ID.equals(nodeId)) {
                return end(treeState, Outcome.SUCCESS);
            }
            if (ISAuthConstants.TREE_NODE_FAILURE_ID.equals(nodeId)) {
                return end(treeState, Outcome.FAILURE);
            }
            Node node = tree.getNode(nodeId);
            Action action = node.process(new TreeContext(treeState.sharedState, treeState.transientState, request,
                    input, resumed));
            if (action.suspending()) {
                treeState.currentNodeId = nodeId;
                return new TreeResult(treeState, Outcome.SUSPENDED, Collections.emptyList(),
                        action.suspensionHandler);
            }
            if (action.sendingCallbacks()) {
                treeState.currentNodeId = nodeId;
                return new TreeResult(treeState, Outcome.NEED_INPUT, action.callbacks, null);
            }
            UUID current = nodeId;
            nodeId = tree.getNextNodeId(nodeId, action.outcome).orElseThrow(() -> new NodeProcessException(
                    "Outcome " + action.outcome + " of node " + current + " is not connected"));
            logger.debug("tree {}: node {} -> {} via {}", tree.getName(), current, nodeId, action.outcome);
            input = Collections.emptyList();
            resumed = false;
        }
        throw new NodeProcessException("Tree " + tree.getName() + " ran " + MAX_NODES_PER_STEP
                + " nodes without asking for input");
    }

    private static TreeResult end(TreeState treeState, Outcome outcome) {
        treeState.currentNodeId = null;
        return new TreeResult(treeState, outcome, Collections.emptyList(), null);
    }
}
