/* Stand-in for the server's tree audit: logs each tree login's success or failure. */
package org.braledex.openam.auth.audit;

import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationTreeEventAuditor {
    private static final Logger audit = LoggerFactory.getLogger(AuthenticationTreeEventAuditor.class);

    public void auditLoginSuccess(TreeResult result, AuthTree tree, String clientIp) {
        log("login completed: successful", result, tree, clientIp);
    }

    public void auditLoginFailure(TreeResult result, AuthTree tree, String clientIp) {
        log("login completed: failed", result, tree, clientIp);
    }

    private void log(String event, TreeResult result, AuthTree tree, String clientIp) {
        audit.info("{} tree={} realm={} user={} client={}", event, tree.getName(), tree.getRealm().asPath(),
                result.treeState.sharedState.get("username").asString(), clientIp);
    }
}
