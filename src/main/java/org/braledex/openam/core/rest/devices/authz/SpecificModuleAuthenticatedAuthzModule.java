/*
 * Decides whether a session token may make the guarded request. The parent
 * resource-owner-or-super-user check must pass first, and super users are then admitted outright.
 * Other users are admitted directly unless recovery-code storage is the legacy unprotected mode.
 * In that mode the session must show it was authenticated through one of the names the subclass
 * returns from getAuthenticationMethodNames. That proof is read from the AuthType and NodeType
 * token properties, each a pipe-separated list, and the first match in either permits the request.
 */
package org.braledex.openam.core.rest.devices.authz;

import static org.braledex.authz.filter.api.AuthorizationResult.accessDenied;
import static org.braledex.authz.filter.api.AuthorizationResult.accessPermitted;
import static org.braledex.util.promise.Promises.newResultPromise;

import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.config.AMAuthenticationManager;
import com.sun.identity.authentication.config.AMConfigurationException;
import com.sun.identity.authentication.util.AMAuthUtils;
import com.sun.identity.shared.debug.Debug;

import java.security.PrivilegedAction;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.braledex.authz.filter.api.AuthorizationResult;
import org.braledex.json.resource.ResourceException;
import org.braledex.openam.core.rest.devices.RecoveryCodeStorage;
import org.braledex.openam.rest.authz.ResourceOwnerOrSuperUserAuthzModule;
import org.braledex.openam.utils.Config;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Abstract Authorisation Module for POST requests to verify that they represent successful
 * authentication requests through specific authentication modules or nodes.
 */
public abstract class SpecificModuleAuthenticatedAuthzModule extends ResourceOwnerOrSuperUserAuthzModule {

    /**
     * Supplies the admin token used only when building the authentication manager for module
     * lookups.
     */
    private PrivilegedAction<SSOToken> adminTokenAction;

    /**
     * Constructs a new {@code SpecificModuleAuthenticatedAuthzModule} instance.
     *
     * @param adminTokenAction AM admin token action.
     * @param sessionService OpenAM session configuration.
     * @param debug Restlet debug logger instance.
     */
    SpecificModuleAuthenticatedAuthzModule(PrivilegedAction<SSOToken> adminTokenAction,
            Config<SessionService> sessionService, @Named("frRest") Debug debug) {
        super(sessionService, debug);
        this.adminTokenAction = adminTokenAction;
    }

    @Override
    protected Promise<AuthorizationResult, ResourceException> validateToken(Context context, SSOToken token)
            throws SSOException, ResourceException {

        try {
            // Blocks on the parent's promise with get(), so the parent check finishes before
            // anything here runs, and a denied parent result ends processing.
            if (!super.validateToken(context, token).get().isAuthorized()) {
                return newResultPromise(accessDenied("User not permitted."));
            }
        } catch (ExecutionException | InterruptedException e) {
            // An interruption or failure while waiting becomes a denial rather than propagating.
            debug.error("Failed to validate SSO token.", e);
            return newResultPromise(accessDenied("User not permitted."));
        }

        final String loggedInUserId = getUserId(token);

        if (isSuperUser(loggedInUserId)) {
            return newResultPromise(accessPermitted());
        }

        // Only the legacy unprotected storage mode demands proof of the authentication method; any
        // other mode lets the owner through without further checks.
        if (RecoveryCodeStorage.getSystemStorage() == RecoveryCodeStorage.LEGACY_UNPROTECTED) {
            return testAuthenticationMethods(token);
        }

        return newResultPromise(accessPermitted());
    }

    private Promise<AuthorizationResult, ResourceException> testAuthenticationMethods(SSOToken token)
            throws SSOException {
        final String moduleNameString = token.getProperty("AuthType");
        final String nodeNameString = token.getProperty("NodeType");

        // Modules are checked before nodes, and a blank property skips its check, so a token with
        // both blank is denied.
        if (!StringUtils.isBlank(moduleNameString) && testAuthenticationModules(token)) {
            return newResultPromise(accessPermitted());
        }

        if (!StringUtils.isBlank(nodeNameString) && testAuthenticationNodes(token)) {
            return newResultPromise(accessPermitted());
        }

        return newResultPromise(accessDenied("User not permitted."));
    }

    private boolean testAuthenticationNodes(SSOToken token) throws SSOException {
        // The pipe is escaped because split takes a regex, so "A|B" yields A and B. Node names are
        // compared directly with the method names, while module names are first mapped to their
        // instance type.
        final String[] nodeNames = token.getProperty("NodeType").split("\\|");

        for (String nodeName : nodeNames) {
            if (getAuthenticationMethodNames().contains(nodeName)) {
                return true;
            }
        }
        return false;
    }

    private boolean testAuthenticationModules(SSOToken token) throws SSOException {
        final String[] moduleNames = token.getProperty("AuthType").split("\\|");
        // The token's Organization property gives the realm that scopes the instance-type lookup.
        final String realm = token.getProperty("Organization");

        final AMAuthenticationManager manager;
        try {
            // Builds the manager with the admin token from adminTokenAction, not with the user's
            // token.
            manager = new AMAuthenticationManager(adminTokenAction.run(), realm);
        } catch (AMConfigurationException e) {
            debug.error("Unable to create AMAuthenticationManager.", e);
            // A configuration failure is rethrown as SSOException, which validateToken declares,
            // instead of becoming a denial.
            throw new SSOException("Unable to create AMAuthenticationManager", e);
        }

        for (String moduleName : moduleNames) {
            // Instance names may be realm-qualified; the unqualified name is mapped to its type,
            // which is compared with the method names.
            if (getAuthenticationMethodNames().contains(manager.getAuthInstanceType(
                    AMAuthUtils.getDataFromRealmQualifiedData(moduleName)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the set of authentication method names.
     *
     * @return A set of authentication method names.
     */
    abstract Set<String> getAuthenticationMethodNames();
}
