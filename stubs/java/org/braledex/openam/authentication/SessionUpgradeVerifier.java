/*
 * Stand-in for the server's session upgrade check: whether an existing session already satisfies a login request,
 * and whether an anonymous session is being upgraded.
 */
package org.braledex.openam.authentication;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Arrays;
import java.util.Map;

import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.session.Session;

@Singleton
public class SessionUpgradeVerifier {

    public boolean isUpgradeRequired(Realm realm, SSOToken token, AuthIndexType indexType, String indexValue)
            throws SSOException {
        String organization = token.getProperty("Organization");
        if (organization == null || !organization.equalsIgnoreCase(realm.asDN())) {
            return true;
        }
        switch (indexType) {
        case SERVICE:
            String services = token.getProperty("Service");
            return services == null || Arrays.stream(services.split("\\|")).noneMatch(s -> s.equalsIgnoreCase(indexValue));
        case LEVEL:
            return token.getAuthLevel() < Integer.parseInt(indexValue);
        case COMPOSITE:
            return true;
        default:
            return false;
        }
    }

    public boolean isAnonymousUpgrading(Session oldSession, Map<String, ?> sessionProperties, String realmPath)
            throws SessionException {
        String anonymous = SystemProperties.get("org.braledex.openam.auth.anonymous.user", "anonymous");
        return anonymous.equalsIgnoreCase(oldSession.getProperty("UserId"))
                && Realms.of(realmPath).asDN().equalsIgnoreCase(oldSession.getClientDomain());
    }
}
