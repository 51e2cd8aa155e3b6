/*
 * Stand-in for the server's REST authorization module that lets through the owner of the addressed resource (the
 * {user} of the request path), administrators of the request's realm and super users.
 */
package org.braledex.openam.rest.authz;

import static org.braledex.authz.filter.api.AuthorizationResult.accessDenied;
import static org.braledex.authz.filter.api.AuthorizationResult.accessPermitted;
import static org.braledex.util.promise.Promises.newResultPromise;

import javax.inject.Provider;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.authz.filter.api.AuthorizationResult;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public class ResourceOwnerDelegatedAdminOrSuperUserAuthzModule {
    private final Provider<IdentityUtils> identityUtils;

    public ResourceOwnerDelegatedAdminOrSuperUserAuthzModule(Provider<IdentityUtils> identityUtils) {
        this.identityUtils = identityUtils;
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

    private Promise<AuthorizationResult, ResourceException> authorize(Context context) {
        try {
            return validateToken(context, getToken(context));
        } catch (SSOException e) {
            return newResultPromise(accessDenied("Session is not valid."));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    protected Promise<AuthorizationResult, ResourceException> validateToken(Context context, SSOToken token)
            throws SSOException, ResourceException {
        String userId = AuthzSupport.universalId(token);
        if (identityUtils.get().isRealmAdmin(userId, AuthzSupport.realm(context, token))
                || AuthzSupport.isResourceOwner(context, token, userId)) {
            return newResultPromise(accessPermitted());
        }
        return newResultPromise(accessDenied("Only the resource owner or an administrator may do this."));
    }

    protected SSOToken getToken(Context context) {
        return context.containsContext(SSOTokenContext.class)
                ? context.asContext(SSOTokenContext.class).getCallerSSOToken() : null;
    }
}
