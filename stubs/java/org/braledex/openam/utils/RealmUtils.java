/* Stand-in for the server's realm helpers: lists the realms the SMS store holds. */
package org.braledex.openam.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.OrganizationConfigManager;
import com.sun.identity.sm.SMSException;

public final class RealmUtils {

    private RealmUtils() {
    }

    public static Set<String> getRealmNames(SSOToken token) throws SMSException {
        Set<String> realms = new LinkedHashSet<>();
        realms.add("/");
        for (String name : new OrganizationConfigManager(token, "/").getSubOrganizationNames("*", true)) {
            realms.add("/" + name);
        }
        return realms;
    }
}
