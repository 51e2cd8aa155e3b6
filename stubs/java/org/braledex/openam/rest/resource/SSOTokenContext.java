/* Stand-in for the server's SSO token request context: carries the caller's session token. */
package org.braledex.openam.rest.resource;

import com.iplanet.sso.SSOToken;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

public class SSOTokenContext extends AbstractContext {
    private final SSOToken token;

    public SSOTokenContext(Context parent, SSOToken token) {
        super(parent, "ssoToken");
        this.token = token;
    }

    public SSOToken getCallerSSOToken() {
        return token;
    }
}
