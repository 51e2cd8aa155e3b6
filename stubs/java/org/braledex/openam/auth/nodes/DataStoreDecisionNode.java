/* Stand-in node type: checks the user name and password against the realm's identity repository. */
package org.braledex.openam.auth.nodes;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.InputState;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.realms.Realm;
import org.braledex.util.i18n.PreferredLocales;

public class DataStoreDecisionNode implements Node {
    private final Realm realm;

    public DataStoreDecisionNode(Realm realm) {
        this.realm = realm;
    }

    @Override
    public Action process(TreeContext context) throws NodeProcessException {
        String username = context.sharedState.get("username").asString();
        String password = context.transientState.get("password").asString();
        if (username == null || password == null) {
            return Action.goTo("false");
        }
        try {
            AMIdentity user = new AMIdentity(SSOTokenManager.getInstance().getAdminToken(), username,
                    IdType.USER, realm.asPath());
            if (!user.isExists() || isInactive(user.getAttribute("inetUserStatus"))) {
                return Action.goTo("false");
            }
            Set<String> stored = user.getAttribute("userPassword");
            return Action.goTo(String.valueOf(stored != null && stored.contains(password)));
        } catch (IdRepoException | SSOException e) {
            throw new NodeProcessException("Cannot check the user " + username, e);
        }
    }

    private static boolean isInactive(Set<String> status) {
        return status != null && status.stream().anyMatch("Inactive"::equalsIgnoreCase);
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) {
        return Arrays.asList(NodeText.outcome(locales, getClass(), "true"),
                NodeText.outcome(locales, getClass(), "false"));
    }

    @Override
    public InputState[] getInputs() {
        return new InputState[] {new InputState("username"), new InputState("password")};
    }
}
