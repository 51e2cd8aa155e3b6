package org.braledex.openam.core.rest.devices.filters;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.config.AMAuthenticationManager;
import com.sun.identity.authentication.config.AMConfigurationException;
import com.sun.identity.authentication.util.AMAuthUtils;

import java.security.PrivilegedAction;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used as a utility class to check if a certain authentication approach was used as part of an authentication.
 */
public class AuthenticationApproachChecker {

    private PrivilegedAction<SSOToken> adminTokenAction;

    private final Logger debug = LoggerFactory.getLogger(AuthenticationApproachChecker.class);

    /**
     * Constructor.
     *
     * @param adminTokenAction  A privileged action which can return an SSO token for the admin user.
     */
    @Inject
    public AuthenticationApproachChecker(PrivilegedAction<SSOToken> adminTokenAction) {
        this.adminTokenAction = adminTokenAction;
    }

    /**
     * checking tokens property maps to see which authentication approaches have been used.
     *
     * @param token is the token on which we want to check.
     * @param authMethods is a set of authentication methods
     * @throws SSOException something wrong within the session token.
     * @return boolean which is true if the token has been authenticated with one of the modules.
     */
    boolean testAuthenticationMethods(SSOToken token, Set<String> authMethods) throws SSOException {
        // Modules are tried first, then nodes, and a match in either returns true. A null or blank
        // property skips its branch, so a session with neither property is always refused.
        String moduleNameString = token.getProperty("AuthType");
        String nodeNameString = token.getProperty("NodeType");
        if (!StringUtils.isBlank(moduleNameString)) {
            debug.debug("testing module names from AuthType: {}", moduleNameString);
            if (testAuthenticationModules(token, authMethods)) {
                return true;
            }
        }

        if (!StringUtils.isBlank(nodeNameString)) {
            debug.debug("testing node names from NodeType: {}", nodeNameString);
            if (testAuthenticationNodes(token, authMethods)) {
                return true;
            }
        }

        debug.debug("test authentication methods returned false");
        return false;
    }

    /**
     * Split the pipe separated node names and compare them to the nodes in our set.
     *
     * @param token is the token on which we want to check.
     * @param authMethods is a set of authentication methods
     * @throws SSOException something wrong within the session token.
     * @return boolean which is true if the token has been authenticated with one of the nodes.
     */
    private boolean testAuthenticationNodes(SSOToken token, Set<String> authMethods) throws SSOException {
        // split takes a regex, so the pipe must be escaped; an unescaped "|" would split between
        // every character. For example, "A|AuthenticatorOATH" gives two names, and the second
        // matches the OATH set.
        String[] nodeNames = token.getProperty("NodeType").split("\\|");
        for (String nodeName : nodeNames) {
            if (authMethods.contains(nodeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Do the pre work of using the AMAuthenticationManager to convert module names from the property map
     * and compare to module types in our set.
     *
     * @param token is the token on which we want to check
     * @param authMethods is a set of authentication module names
     * @throws SSOException something wrong within the session token
     * @return boolean which is true if the token has been authenticated with one of the modules
     */
    private boolean testAuthenticationModules(SSOToken token, Set<String> authMethods) throws SSOException {
        // Entries may be realm-qualified. The qualifier is stripped, and the module instance name
        // is mapped to its type, which is the value compared with authMethods. The manager is
        // built with the admin token, not the user's. The realm comes from the session's
        // Organization property.
        String[] moduleNames = token.getProperty("AuthType").split("\\|");
        String realm = token.getProperty("Organization");
        AMAuthenticationManager manager;
        try {
            manager = new AMAuthenticationManager(adminTokenAction.run(), realm);
        } catch (AMConfigurationException e) {
            // Configuration failures are rethrown as SSOException, which the authz module turns
            // into access denied.
            throw new SSOException("Unable to create AMAuthenticationManager", e);
        }

        for (String moduleName : moduleNames) {
            if (authMethods.contains(manager.getAuthInstanceType(AMAuthUtils.getDataFromRealmQualifiedData(moduleName)))) {
                return true;
            }
        }
        return false;
    }

}
