/*
 * Reads the login success and failure URLs from a realm's organization config for the
 * authentication service, which is fetched with the admin token. Each getter returns one attribute
 * value that contains no "|" character, or an empty Optional if no value qualifies. SSO and SMS
 * errors are wrapped in a 500 RestAuthException.
 */
package org.braledex.openam.core.rest.authn.trees;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.util.Optional;

import javax.inject.Inject;

import org.braledex.http.protocol.Status;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;

/**
 * Helper for accessing Realm configuration.
 */
public class RealmHelper {

    private final CoreWrapper coreWrapper;

    @Inject
    public RealmHelper(CoreWrapper coreWrapper) {
        this.coreWrapper = coreWrapper;
    }

    Optional<String> getSuccessUrl(Realm realm) throws RestAuthException {
        try {
            return getUrl(realm, "iplanet-am-auth-login-success-url");
        } catch (SSOException | SMSException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), e);
        }
    }

    Optional<String> getFailureUrl(Realm realm) throws RestAuthException {
        try {
            return getUrl(realm, "iplanet-am-auth-login-failure-url");
        } catch (SSOException | SMSException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), e);
        }
    }

    private Optional<String> getUrl(Realm realm, String url) throws SSOException, SMSException {
        ServiceConfig organizationConfig = getConfig(realm);
        // findAny gives no ordering guarantee, so when several values qualify, any one of them may
        // be returned.
        return organizationConfig.getAttributes().get(url).stream().filter(s -> !s.contains("|")).findAny();
    }

    private ServiceConfig getConfig(Realm realm) throws SMSException, SSOException {
        ServiceConfigManager serviceConfigManager =
                coreWrapper.getServiceConfigManager("iPlanetAMAuthService", coreWrapper.getAdminToken());
        return serviceConfigManager.getOrganizationConfig(realm.asDN(), null);
    }
}
