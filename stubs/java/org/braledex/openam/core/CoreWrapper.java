/* Stand-in for the server's core helpers: service configuration managers and the admin token. */
package org.braledex.openam.core;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;

import javax.inject.Singleton;

@Singleton
public class CoreWrapper {

    public ServiceConfigManager getServiceConfigManager(String serviceName, SSOToken token)
            throws SMSException, SSOException {
        return new ServiceConfigManager(serviceName, token);
    }

    public SSOToken getAdminToken() {
        return SSOTokenManager.getInstance().getAdminToken();
    }
}
