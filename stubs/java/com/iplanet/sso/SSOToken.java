/* Stand-in for the server's SSO token: the caller's view of a session. */
package com.iplanet.sso;

import java.security.Principal;

public interface SSOToken {

    String getProperty(String name) throws SSOException;

    Principal getPrincipal() throws SSOException;

    SSOTokenID getTokenID();

    int getAuthLevel() throws SSOException;
}
