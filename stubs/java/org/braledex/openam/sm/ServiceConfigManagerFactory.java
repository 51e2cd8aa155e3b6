/* Stand-in for the server's injectable factory of SMS configuration managers. */
package org.braledex.openam.sm;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;

@Singleton
public class ServiceConfigManagerFactory {

    @Inject
    public ServiceConfigManagerFactory() {
    }

    public ServiceConfigManager create(String serviceName, String version) throws SMSException, SSOException {
        return new ServiceConfigManager(null, serviceName, version);
    }
}
