/* Stand-in support for the REST authorization modules: the caller's token and user, and the resource owner check. */
package org.braledex.openam.rest.authz;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.IdType;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.ContextHelper;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;

final class AuthzSupport {

    private AuthzSupport() {
    }

    static SSOToken callerToken(Context context) throws SSOException {
        SSOToken token = context.containsContext(SSOTokenContext.class)
                ? context.asContext(SSOTokenContext.class).getCallerSSOToken() : null;
        if (token == null) {
            throw new SSOException("The request carries no session");
        }
        return token;
    }

    static String universalId(SSOToken token) throws SSOException {
        if (token == null || !SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("The session is not valid");
        }
        return token.getPrincipal().getName();
    }

    static String realm(Context context, SSOToken token) throws SSOException {
        return context.containsContext(RealmContext.class)
                ? RealmContext.getRealm(context).asPath() : token.getProperty("Organization");
    }

    static boolean isResourceOwner(Context context, SSOToken token, String userId) throws SSOException {
        String user = new ContextHelper().getUserId(context);
        return user != null && userId != null
                && new IdentityUtils().getUniversalId(user, IdType.USER, realm(context, token)).equalsIgnoreCase(userId);
    }
}
