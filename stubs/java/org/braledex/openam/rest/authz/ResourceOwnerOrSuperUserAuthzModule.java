/*
 * Stand-in for the server's REST authorization module that lets through the owner of the addressed resource (the
 * {user} of the request path, in the request's realm) and super users.
 */
package org.braledex.openam.rest.authz;

import static org.braledex.authz.filter.api.AuthorizationResult.accessDenied;
import static org.braledex.authz.filter.api.AuthorizationResult.accessPermitted;
import static org.braledex.util.promise.Promises.newResultPromise;

import javax.inject.Inject;
import javax.inject.Named;

import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.debug.Debug;
import org.braledex.authz.filter.api.AuthorizationResult;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.utils.Config;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public class ResourceOwnerOrSuperUserAuthzModule {
    protected final Debug debug;
    private final Config<SessionService> sessionService;

    @Inject
    public ResourceOwnerOrSuperUserAuthzModule(Config<SessionService> sessionService, @Named("frRest") Debug debug) {
        this.sessionService = sessionService;
        this.debug = debug;
    }

    public Promise<AuthorizationResult, ResourceException> authorizeRead(Context context, ReadRequest request) {
        return authorize(context);
    }

    public Promise<AuthorizationResult, ResourceException> authorizeUpdate(Context context, UpdateRequest request) {
        return authorize(context);
    }

    public Promise<AuthorizationResult, ResourceException> authorizeDelete(Context context, DeleteRequest request) {
        return authorize(context);
    }

    public Promise<AuthorizationResult, ResourceException> authorizeAction(Context context, ActionRequest request) {
        return authorize(context);
    }

    public Promise<AuthorizationResult, ResourceException> authorizeQuery(Context context, QueryRequest request) {
        return authorize(context);
    }

    private Promise<AuthorizationResult, ResourceException> authorize(Context context) {
        try {
            return validateToken(context, AuthzSupport.callerToken(context));
        } catch (SSOException e) {
            debug.debug("Session of the request is not usable: {}", e.getMessage());
            return newResultPromise(accessDenied("Session is not valid."));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    protected Promise<AuthorizationResult, ResourceException> validateToken(Context context, SSOToken token)
            throws SSOException, ResourceException {
        String userId = getUserId(token);
        if (isSuperUser(userId) || AuthzSupport.isResourceOwner(context, token, userId)) {
            return newResultPromise(accessPermitted());
        }
        return newResultPromise(accessDenied("Only the resource owner or a super user may do this."));
    }

    protected String getUserId(SSOToken token) throws SSOException {
        return AuthzSupport.universalId(token);
    }

    protected boolean isSuperUser(String userId) {
        return sessionService.get().isSuperUser(userId);
    }
}
