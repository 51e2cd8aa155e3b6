/* Stand-in for the server's REST context helpers: the caller's SSO token from the request context. */
package org.braledex.openam.forgerockrest.utils;

import com.iplanet.sso.SSOToken;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;

public final class ServerContextUtils {

    private ServerContextUtils() {
    }

    public static SSOToken getTokenFromContext(Context context) {
        return context.asContext(SSOTokenContext.class).getCallerSSOToken();
    }
}
