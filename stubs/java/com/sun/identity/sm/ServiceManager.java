/* Stand-in for the server's SMS service manager: lists the services of the schema data file. */
package com.sun.identity.sm;

import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

public class ServiceManager {

    public ServiceManager(SSOToken token) throws SMSException, SSOException {
        SmsStore.get();
    }

    public Set<String> getServiceNames() throws SMSException {
        return SmsStore.get().serviceNames();
    }
}
