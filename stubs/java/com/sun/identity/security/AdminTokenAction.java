/* Stand-in for the server's privileged action that yields the internal admin token. */
package com.sun.identity.security;

import java.security.PrivilegedAction;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;

public final class AdminTokenAction implements PrivilegedAction<SSOToken> {
    private static final AdminTokenAction INSTANCE = new AdminTokenAction();

    private AdminTokenAction() {
    }

    public static AdminTokenAction getInstance() {
        return INSTANCE;
    }

    @Override
    public SSOToken run() {
        return SSOTokenManager.getInstance().getAdminToken();
    }
}
