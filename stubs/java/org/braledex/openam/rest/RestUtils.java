/* Stand-in for the server's REST helpers: the admin token and the check that the caller administers the realm. */
package org.braledex.openam.rest;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;

public final class RestUtils {

    private RestUtils() {
    }

    public static SSOToken getToken() {
        return SSOTokenManager.getInstance().getAdminToken();
    }

    public static boolean isAdmin(Context context) {
        if (!context.containsContext(SSOTokenContext.class)) {
            return false;
        }
        SSOToken token = context.asContext(SSOTokenContext.class).getCallerSSOToken();
        try {
            if (token == null || !SSOTokenManager.getInstance().isValidToken(token)) {
                return false;
            }
            String realm = context.containsContext(RealmContext.class)
                    ? RealmContext.getRealm(context).asPath() : token.getProperty("Organization");
            return new IdentityUtils().isRealmAdmin(token.getPrincipal().getName(), realm);
        } catch (SSOException e) {
            return false;
        }
    }
}
