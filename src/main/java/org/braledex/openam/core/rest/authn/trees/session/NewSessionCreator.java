/*
 * Builds a brand-new user session once an authentication tree has finished. It takes the realm's
 * session builder, wraps it in the key-checking wrapper from SessionCreationStrategy, and runs the
 * base class's add steps to fill in login URLs, caller properties, host, user, realm, time limits
 * and audit data. Each injected configurator then adjusts the builder, and the auth level and
 * service are written last. The session quota is enforced before the build. SessionException and
 * AuthException become a 500 RestAuthException.
 */
package org.braledex.openam.core.rest.authn.trees.session;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.dpro.session.service.SessionServiceConfig;
import com.iplanet.dpro.session.service.SessionType;
import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.idm.AMIdentity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.braledex.am.config.Identity;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.authentication.SessionBuilderConfigurator;
import org.braledex.openam.authentication.service.AuthUtilsWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.service.SessionCategorySelector;

public class NewSessionCreator extends SessionCreationStrategy {

    /**
     * Extra builder adjusters run after every standard add step, so they can see the properties
     * already written. They run in the injected set's iteration order.
     */
    private final Set<SessionBuilderConfigurator> sessionBuilderConfigurators;

    @Inject
    public NewSessionCreator(Provider<SessionService> sessionServiceProvider,
                             IdentityUtils identityUtils,
                             @Named("SystemSessionProperties") List<String> systemSessionProperties,
                             Provider<SessionCategorySelector> sessionCategorySelector,
                             AuthUtilsWrapper authUtilsWrapper,
                             SessionServiceConfig sessionServiceConfig,
                             Set<SessionBuilderConfigurator> sessionBuilderConfigurators) {
        super(identityUtils, systemSessionProperties, sessionServiceProvider, sessionServiceConfig,
                sessionCategorySelector, authUtilsWrapper);
        this.sessionBuilderConfigurators = sessionBuilderConfigurators;
    }

    @Override
    public Session create(LoginConfiguration loginConfiguration, Realm realm, AuthTree tree, AMIdentity amIdentity,
                          JsonValue sharedState, Optional<String> successUrl, String auditContextId,
                          Map<String, String> sessionProperties, List<String> webhooks) throws RestAuthException {
        Identity identity = getIdentity(amIdentity);
        // The wrapper goes on before any property is written, so every single-key setProperty
        // below must use a registered system session property, or Reject throws.
        SessionBuilder builder = new SessionPropertyKeyCatchingSessionBuilder(getSessionBuilder(realm, identity));
        builder.setType(SessionType.USER);
        try {
            addLoginUrls(loginConfiguration, builder);
            // The caller's map goes through setProperties, which the wrapper does not key-check,
            // so its keys need not be registered.
            addSessionProperties(sessionProperties, builder, successUrl);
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
            // Configurators run before AuthLevel and Service are set, so those two values are
            // always written after them.
            for (SessionBuilderConfigurator sessionBuilderConfigurator : sessionBuilderConfigurators) {
                sessionBuilderConfigurator.configure(builder, realm);
            }
            // A missing or null authLevel in the shared state becomes 0, so the stored property is
            // then "0".
            Integer authLevel = Optional.ofNullable(sharedState.get("authLevel").asInteger()).orElse(0);
            builder.setProperty("AuthLevel", Integer.toString(authLevel));
            builder.setProperty("Service", tree.getName());
            // The quota is checked against the universal id before build, so it applies before the
            // new session exists.
            builder.enforceSessionQuota(identity.asUniversalId());
            return builder.build();
        } catch (SessionException | AuthException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Failed to create session", e);
        }
    }
}
