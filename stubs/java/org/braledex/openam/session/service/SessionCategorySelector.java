/* Stand-in for the server's session category selection: the storage category of a realm's user sessions. */
package org.braledex.openam.session.service;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.service.SessionConstants;
import com.sun.identity.authentication.config.AuthServiceConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.config.Identity;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.config.ConsoleConfigHandler;

@Singleton
public class SessionCategorySelector {

    private final ConsoleConfigHandler configHandler;

    @Inject
    public SessionCategorySelector(ConsoleConfigHandler configHandler) {
        this.configHandler = configHandler;
    }

    public SessionCategory getSessionCategory(Realm realm, Identity identity) {
        return configHandler.getConfig(realm.asPath(), AuthServiceConfig.Builder.class).getCategory()
                .orElse(SessionConstants.CTS_SESSION_CATEGORY);
    }
}
