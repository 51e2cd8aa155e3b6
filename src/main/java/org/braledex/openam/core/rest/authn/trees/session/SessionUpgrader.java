/*
 * Replaces an existing session with a new one when a user who already has a session passes through
 * a tree again. It loads the old session from the request's SSO token and requires the principal
 * and realm to be unchanged. It copies the old properties onto a fresh builder and then applies
 * the shared add steps. The old and new auth level and service name are merged, the session is
 * built, upgrade handlers run, and the old session is logged out. Failed validation gives a 401,
 * while SessionException and AuthException give a 500.
 */
package org.braledex.openam.core.rest.authn.trees.session;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.dpro.session.service.SessionServiceConfig;
import com.iplanet.dpro.session.service.SessionType;
import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.idm.AMIdentity;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.braledex.am.config.Identity;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.authentication.SessionUpgradeVerifier;
import org.braledex.openam.authentication.service.AuthUtilsWrapper;
import org.braledex.openam.authentication.service.SessionPropertyUpgrader;
import org.braledex.openam.core.CoreServicesWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.service.SessionCategorySelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionUpgrader extends SessionCreationStrategy {

    private final SessionUpgradeVerifier sessionUpgradeVerifier;
    private final CoreServicesWrapper coreServicesWrapper;

    private final Logger logger = LoggerFactory.getLogger(SessionUpgrader.class);

    @Inject
    public SessionUpgrader(final Provider<SessionService> sessionServiceProvider,
                           IdentityUtils identityUtils,
                           @Named("SystemSessionProperties") List<String> systemSessionProperties,
                           final Provider<SessionCategorySelector> sessionCategorySelector,
                           AuthUtilsWrapper authUtilsWrapper,
                           SessionUpgradeVerifier sessionUpgradeVerifier,
                           SessionServiceConfig sessionServiceConfig,
                           CoreServicesWrapper coreServicesWrapper) {
        super(identityUtils,
                systemSessionProperties,
                sessionServiceProvider,
                sessionServiceConfig,
                sessionCategorySelector,
                authUtilsWrapper);
        this.sessionUpgradeVerifier = sessionUpgradeVerifier;
        this.coreServicesWrapper = coreServicesWrapper;
    }

    @Override
    public Session create(LoginConfiguration loginConfiguration, Realm realm, AuthTree tree, AMIdentity amIdentity,
                          JsonValue sharedState, Optional<String> successUrl, String auditContextId,
                          Map<String, String> sessionProperties, List<String> webhooks) throws RestAuthException {
        try {
            Identity identity = getIdentity(amIdentity);
            // The session being upgraded is found by the SSO token id carried in the login
            // configuration.
            Session oldSession = coreServicesWrapper.getUnderlyingSession(loginConfiguration.getSSOTokenId());
            SessionBuilder builder = getSessionBuilder(realm, identity);
            builder.setType(SessionType.USER);
            // Validation runs before any property is copied. Its RestAuthException is not caught
            // below, so the 401 propagates as is.
            validateUpgrade(realm, oldSession, sessionProperties, identity.asUniversalId());
            // Old properties are copied onto the raw builder before wrapping, so their keys are
            // not checked against the system property list.
            SessionPropertyUpgrader.loadPropertyUpgrader().populateProperties(oldSession, builder, false);
            // From here on, every single-key setProperty must use a registered system session
            // property.
            builder = new SessionPropertyKeyCatchingSessionBuilder(builder);

            addLoginUrls(loginConfiguration, builder);
            addHost(loginConfiguration, builder);
            addUser(identity.asUniversalId(), sharedState.get("username").asString(), realm, builder);
            addRealm(realm, builder);
            addAuthInstant(builder);
            addCharsetAndLocale(loginConfiguration, realm, builder);
            addIndexType(loginConfiguration, builder);
            addTimes(identity, builder);
            addClientType(builder);
            addAuditContextId(auditContextId, builder);
            addWebhooks(webhooks, builder);

            // A missing or null authLevel in the shared state counts as 0 before it is merged with
            // the old session's level.
            Integer authLevel = Optional.ofNullable(sharedState.get("authLevel").asInteger()).orElse(0);
            // AuthUtils combines the old session's AuthLevel with the new level for this realm
            // path, and the result replaces the copied value.
            String upgradeAuthLevel = AuthUtils.upgradeAuthLevel(oldSession.getProperty("AuthLevel"),
                    authLevel, realm.asPath());
            // The old Service value and the tree name are merged the same way, so the new session
            // records both journeys as AuthUtils decides.
            String upgradeServiceName = AuthUtils.upgradeServiceName(oldSession.getProperty("Service"),
                    tree.getName(), realm.asPath());

            builder.setProperty("AuthLevel", upgradeAuthLevel);
            builder.setProperty("Service", upgradeServiceName);
            // Caller properties and successURL are applied last through the unchecked bulk setter.
            // Unlike NewSessionCreator, no configurators run and no quota is enforced.
            addSessionProperties(sessionProperties, builder, successUrl);

            Session newSession = builder.build();
            // Handlers see both sessions only after the build succeeds, and the old session is
            // logged out after that. If build throws, the old session stays in place.
            AuthUtils.invokeSessionUpgradeHandlers(oldSession, newSession);
            sessionServiceProvider.get().upgradeLogout(oldSession);

            return newSession;
        } catch (SessionException | AuthException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(),
                    "Failed to create upgrade session", e);
        }
    }

    private void validateUpgrade(Realm realm, Session oldSession, Map<String, String> sessionProperties,
                                 String universalId)
            throws RestAuthException, SessionException {
        Map<String, String> oldSessionProperties = oldSession.getProperties();
        // The principal is compared case-insensitively. A different user is allowed only when the
        // verifier reports an anonymous session being upgraded.
        if (!oldSessionProperties.get("Principal").equalsIgnoreCase(universalId) &&
                !sessionUpgradeVerifier.isAnonymousUpgrading(oldSession, sessionProperties, realm.asPath())) {
            throw new RestAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "Username cannot change during session " +
                    "upgrade");
        }
        // The comparison uses the lowercased realm DN, the same form addRealm stores in
        // Organization, and is case-sensitive.
        if (!oldSessionProperties.get("Organization").equals(realm.asDN().toLowerCase())) {
            throw new RestAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "Realm cannot change during session " +
                    "upgrade");
        }
    }

}
