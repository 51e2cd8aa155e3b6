/*
 * Authorizes device-endpoint requests by requiring that the caller's session was authenticated
 * with one of a fixed set of methods before the inherited owner/admin token check runs.
 * validateSpecific2FaToken holds that gate. An admin context is permitted outright. Otherwise
 * AuthenticationApproachChecker must find a match among the token's AuthType module types or
 * NodeType node names. Action, delete and update requests go through this gate, except the "check"
 * action, which gets only the inherited check. Any SSOException or ResourceException becomes an
 * access-denied result rather than a failed promise.
 */
package org.braledex.openam.core.rest.devices.filters;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Set;

import javax.inject.Provider;

import org.braledex.authz.filter.api.AuthorizationResult;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.rest.RestUtils;
import org.braledex.openam.rest.authz.ResourceOwnerDelegatedAdminOrSuperUserAuthzModule;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * This class is responsible for authorising requests based on that specific type of device being used to authenticate.
 */
public class Specific2FaModuleAuthenticatedAuthzModule extends ResourceOwnerDelegatedAdminOrSuperUserAuthzModule {

    private AuthenticationApproachChecker authenticationApproachChecker;
    /**
     * Names matched against the session, for example {"AuthenticatorPush",
     * "AuthenticatorPushRegistration"} for the Push binding; a NodeType of
     * "UsernameCollector|AuthenticatorPush" matches it on its second entry.
     */
    private Set<String> authMethods;

    /**
     * Constructs an instance of the Specific2FaModuleAuthenticatedAuthzModule
     *
     * @param identityUtils                 Instance of the IdentityUtils.
     * @param authenticationApproachChecker Is the checking util we use to interpret what authentication methods
     *                                      were used in the process of authentication.
     * @param authMethods                   Is a set of authentication methods or authentication modules that we're
     *                                      concerned about for the given endpoints.
     */
    public Specific2FaModuleAuthenticatedAuthzModule(Provider<IdentityUtils> identityUtils,
            AuthenticationApproachChecker authenticationApproachChecker,
            Set<String> authMethods) {
        super(identityUtils);
        this.authenticationApproachChecker = authenticationApproachChecker;
        this.authMethods = authMethods;
    }

    private Promise<AuthorizationResult, ResourceException> validateSpecific2FaToken(final Context context,
            SSOToken token) throws SSOException, ResourceException {
        // Admins skip both the authentication-method test and the inherited token validation.
        if (RestUtils.isAdmin(context)) {
            return Promises.newResultPromise(AuthorizationResult.accessPermitted());
        }
        // The inherited validation decides only when a listed method was used; otherwise access is
        // denied without consulting it.
        if (authenticationApproachChecker.testAuthenticationMethods(token, authMethods)) {
            return super.validateToken(context, token);
        } else {
            return Promises.newResultPromise(AuthorizationResult.accessDenied("User not permitted."));
        }
    }

    @Override
    public Promise<AuthorizationResult, ResourceException> authorizeAction(final Context context,
            final ActionRequest request) {
        SSOToken token = getToken(context);
        try {
            // The "check" action is authorized by the inherited validation alone, whatever methods
            // the session used.
            if (request.getAction().equals("check")) {
                return super.validateToken(context, token);
            } else {
                return validateSpecific2FaToken(context, token);
            }
        } catch (SSOException | ResourceException e) {
            // Token or lookup failures are turned into a denied result, so callers receive a
            // completed promise instead of an exception.
            return Promises.newResultPromise(AuthorizationResult.accessDenied("User not authorized."));
        }
    }

    /**
     * Deletes, like updates, require one of the listed methods unless the caller is an admin.
     */
    @Override
    public Promise<AuthorizationResult, ResourceException> authorizeDelete(final Context context,
            final DeleteRequest request) {
        try {
            SSOToken token = getToken(context);
            return validateSpecific2FaToken(context, token);
        } catch (SSOException | ResourceException e) {
            return Promises.newResultPromise(AuthorizationResult.accessDenied("User not authorized."));
        }
    }

    @Override
    public Promise<AuthorizationResult, ResourceException> authorizeUpdate(final Context context,
            final UpdateRequest request) {
        try {
            SSOToken token = getToken(context);
            return validateSpecific2FaToken(context, token);
        } catch (SSOException | ResourceException e) {
            return Promises.newResultPromise(AuthorizationResult.accessDenied("User not authorized."));
        }
    }

}
