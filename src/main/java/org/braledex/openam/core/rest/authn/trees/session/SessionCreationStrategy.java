/*
 * Shared base for creating sessions at the end of an authentication tree. It holds the injected
 * services and a set of package-visible steps, each writing one group of properties onto a
 * SessionBuilder. Subclasses first call getIdentity and getSessionBuilder, then run the add steps
 * in their own order, then build. A static per-realm cache of the authentication service
 * configuration feeds the UserProfile property. A nested wrapper builder rejects single-key
 * property writes whose key is not in the injected system property list.
 */
package org.braledex.openam.core.rest.authn.trees.session;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.dpro.session.service.SessionServiceConfig;
import com.iplanet.dpro.session.service.SessionType;
import com.iplanet.sso.SSOException;
import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.common.DNUtils;
import com.sun.identity.common.ISLocaleContext;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.shared.DateUtils;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.braledex.am.config.Identity;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.authentication.service.AuthUtilsWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.ldap.LDAPUtils;
import org.braledex.openam.rest.RestUtils;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.service.SessionCategorySelector;
import org.braledex.openam.utils.ClientUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openam.webhook.WebhookSessionHelper;
import org.braledex.opendj.ldap.Dn;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SessionCreationStrategy {

    /**
     * Protected so subclasses can use the session service directly. SessionUpgrader uses it to log
     * out the replaced session.
     */
    protected final Provider<SessionService> sessionServiceProvider;
    private final SessionServiceConfig sessionServiceConfig;
    private final Provider<SessionCategorySelector> sessionCategorySelector;
    private final AuthUtilsWrapper authUtils;

    private final Logger debug = LoggerFactory.getLogger(SessionCreationStrategy.class);
    private final IdentityUtils identityUtils;
    /**
     * The whitelist checked by SessionPropertyKeyCatchingSessionBuilder.setProperty.
     */
    private final List<String> systemSessionProperties;
    /**
     * Static, so it is shared by every instance and subclass, and keyed by realm DN. Entries are
     * only ever added here, never removed or refreshed, so a realm's config object is fetched once
     * and then reused.
     */
    private static final Map<String, ServiceConfig> REALM_SERVICECONFIG_MAP = new ConcurrentHashMap<>();
    private static final String AUTH_SERVICE_NAME = "iPlanetAMAuthService";
    private static final String PROFILE_ATTRIBUTE = "iplanet-am-auth-dynamic-profile-creation";

    SessionCreationStrategy(IdentityUtils identityUtils,
                            List<String> systemSessionProperties,
                            Provider<SessionService> sessionServiceProvider,
                            SessionServiceConfig sessionServiceConfig,
                            Provider<SessionCategorySelector> sessionCategorySelector,
                            AuthUtilsWrapper authUtils) {
        this.identityUtils = identityUtils;
        this.systemSessionProperties = systemSessionProperties;
        this.sessionServiceProvider = sessionServiceProvider;
        this.sessionServiceConfig = sessionServiceConfig;
        this.sessionCategorySelector = sessionCategorySelector;
        this.authUtils = authUtils;
    }

    public abstract Session create(LoginConfiguration loginConfiguration, Realm realm, AuthTree tree,
                                   AMIdentity amIdentity, JsonValue sharedState, Optional<String> successUrl,
                                   String auditContextId, Map<String, String> sessionProperties,
                                   List<String> webhooks) throws RestAuthException;

    /**
     * loginURL keeps only the text before the first '?'. For example, "/am/UI/Login?realm=x"
     * becomes "/am/UI/Login", and a URL with no '?' is kept whole. FullLoginURL keeps the query
     * after authUtils trims it.
     */
    void addLoginUrls(LoginConfiguration loginConfiguration, SessionBuilder builder) {
        String fullLoginUrl = AuthUtils.constructLoginURL(loginConfiguration.getHttpRequest());
        int urlQueryComponent = fullLoginUrl.indexOf('?');
        String loginUrl = urlQueryComponent == -1 ? fullLoginUrl : fullLoginUrl.substring(0, urlQueryComponent);
        builder.setProperty("FullLoginURL", authUtils.trimFullLoginURLForUpgrade(fullLoginUrl));
        builder.setProperty("loginURL", loginUrl);
    }

    /**
     * When a success URL is present, the caller's map is copied before successURL is added, so the
     * caller's map is not changed. The map handed to setProperties is returned.
     */
    Map<String, String> addSessionProperties(Map<String, String> sessionProperties, SessionBuilder builder,
                                              Optional<String> successUrl) {
        if (successUrl.isPresent()) {
            Map<String, String> newSessionProperties = new HashMap<>(sessionProperties);
            newSessionProperties.put("successURL", successUrl.get());
            builder.setProperties(newSessionProperties);
            return newSessionProperties;
        } else {
            builder.setProperties(sessionProperties);
            return sessionProperties;
        }
    }

    /**
     * Host records the client IP address taken from the HTTP request.
     */
    void addHost(LoginConfiguration loginConfiguration, SessionBuilder builder) {
        builder.setProperty("Host", ClientUtils.getClientIPAddress(loginConfiguration.getHttpRequest()));
    }

    /**
     * ClientID gets the universal id as given, while Principal and sun.am.UniversalIdentifier get
     * the partly lowercased form. UserToken and Principals both hold the shared-state username,
     * which may be null.
     */
    void addUser(String univId, String username, Realm realm, SessionBuilder builder) throws AuthException {
        String userId = extractUserIdFromUniversalId(univId);
        String univIdToLowerCase = universalIdToLowerCase(univId);
        builder.setClientID(univId);
        builder.setProperty("UserId", userId);
        builder.setProperty("UserToken", username);
        builder.setProperty("Principal", univIdToLowerCase);
        builder.setProperty("Principals", username);
        builder.setProperty("sun.am.UniversalIdentifier", univIdToLowerCase);
        builder.setProperty("UserProfile", getUserProfileSetting(realm));
    }

    /**
     * Uses DNUtils.DNtoName first. Only when that yields null for a non-null id does it fall back
     * to the value of the first RDN, provided the DN has at least one. A null id returns null.
     */
    private String extractUserIdFromUniversalId(String universalId) {
        String userId = DNUtils.DNtoName(universalId);
        if (userId == null && universalId != null) {
            // fall back to the value of the first RDN of the universal id
            Dn dnObj = Dn.valueOf(universalId);
            if (dnObj.size() > 0) {
                userId = LDAPUtils.rdnValueFromDn(dnObj);
            }
        }
        return userId;
    }

    /**
     * Splits on commas and lowercases every component except those starting with "id=". For
     * example, "id=Alice,ou=User,o=Root" becomes "id=Alice,ou=user,o=root".
     */
    private String universalIdToLowerCase(String universalId) {
        return Arrays.stream(universalId.split(",")).map(s -> s.startsWith("id=") ? s : s.toLowerCase()).collect(
                Collectors.joining(","));
    }

    /**
     * Organization is stored lowercased, and SessionUpgrader.validateUpgrade compares against that
     * form. ClientDomain keeps the DN's original case.
     */
    void addRealm(Realm realm, SessionBuilder builder) {
        builder.setClientDomain(realm.asDN());
        builder.setProperty("Organization", realm.asDN().toLowerCase());
    }

    /**
     * The authentication time is recorded once, in UTC format, when the step runs.
     */
    void addAuthInstant(SessionBuilder builder) {
        builder.setProperty("authInstant", DateUtils.toUTCDateFormat(Time.newDate()));
    }

    /**
     * CharSet is always UTF-8, and only the locale varies.
     */
    void addCharsetAndLocale(LoginConfiguration loginConfiguration, Realm realm, SessionBuilder builder) {
        builder.setProperty("Locale", computeLocale(loginConfiguration, realm));
        builder.setProperty("CharSet", "UTF-8");
    }

    /**
     * For AuthIndexType.NONE no IndexType property is written at all.
     */
    void addIndexType(LoginConfiguration loginConfiguration, SessionBuilder builder) {
        final AuthIndexType indexType = loginConfiguration.getIndexType();
        if (indexType != AuthIndexType.NONE) {
            builder.setProperty("IndexType", indexType.getIndexType().toString());
        }
    }

    /**
     * ISLocaleContext is given the request locale and then the realm's locale, and the locale it
     * settles on is returned as a string.
     */
    private String computeLocale(LoginConfiguration loginConfiguration, Realm realm) {
        ISLocaleContext localeContext = new ISLocaleContext();
        localeContext.setLocale(loginConfiguration.getHttpRequest());
        localeContext.setOrgLocale(realm.asDN());
        return localeContext.getLocale().toString();
    }

    /**
     * All three limits come from the identity's session config in minutes. If that lookup fails,
     * the error is only logged at debug level and none of the three limits is set here.
     */
    void addTimes(Identity identity, SessionBuilder builder) {
        try {
            SessionServiceConfig.IdentitySessionConfig identityConfig =
                    sessionServiceConfig.getIdentityConfig(identity);
            builder.setMaxSessionTime(identityConfig.getMaxSessionTime(TimeUnit.MINUTES));
            builder.setMaxCachingTime(identityConfig.getMaxCachingTime(TimeUnit.MINUTES));
            builder.setMaxIdleTime(identityConfig.getMaxIdleTime(TimeUnit.MINUTES));
        } catch (IdRepoException | SSOException e) {
            debug.debug("Exception in getting user configuration");
        }
    }

    void addClientType(SessionBuilder builder) {
        builder.setProperty("clientType", "genericHTML");
    }

    void addAuditContextId(String auditContextId, SessionBuilder builder) {
        builder.setProperty("AMCtxId", auditContextId);
    }

    /**
     * An empty list skips the helper, so no webhook data reaches the builder.
     */
    void addWebhooks(List<String> webhooks, SessionBuilder builder) {
        if (!webhooks.isEmpty()) {
            WebhookSessionHelper.addWebhooks(webhooks, builder);
        }
    }

    /**
     * The session category is chosen per realm and identity, and a builder for that category and
     * realm DN is fetched. Both providers are resolved on every call.
     */
    SessionBuilder getSessionBuilder(Realm realm, Identity identity) {
        SessionService sessionService = sessionServiceProvider.get();
        SessionCategory sessionCategory = sessionCategorySelector.get().getSessionCategory(realm, identity);
        return sessionService.getSessionBuilder(sessionCategory, realm.asDN());
    }

    /**
     * A method reference adapts AMIdentity to Identity, so the universal id is read from
     * amIdentity each time it is asked for, not captured once.
     */
    protected Identity getIdentity(AMIdentity amIdentity) {
        return amIdentity::getUniversalId;
    }

    /*
     * The value attached to PROFILE_ATTRIBUTE in the realm configuration needs to be mapped to one of
     * "Ignore, Create, CreateWithAlias or Required". Anything unrecognised defaults to "Required".
     */
    private String getUserProfileSetting(Realm realm) {
        // The attribute is read from the cached realm config. An SMSException or SSOException
        // while reading it gives "Required" and a warning instead of failing the session.
        try {
            return getProfileMapping(CollectionHelper.getMapAttr(getAuthSettingServiceConfig(realm.asDN()).getAttributes(),
                    PROFILE_ATTRIBUTE));
        } catch (SMSException | SSOException e) {
            debug.warn("Error checking realm auth config for user profile creation, using default of {}",
                    "Required", e);
            return "Required";
        }
    }

    /**
     * Double-checked caching: a lock-free ConcurrentHashMap read comes first, then a re-check
     * under the lock, so concurrent first requests for one realm load the config only once. The
     * config manager uses the token from RestUtils.getToken.
     */
    private ServiceConfig getAuthSettingServiceConfig(String realm) throws SMSException, SSOException {
        ServiceConfig serviceConfig = REALM_SERVICECONFIG_MAP.get(realm);
        if (serviceConfig == null) {
            synchronized (REALM_SERVICECONFIG_MAP) {
                serviceConfig = REALM_SERVICECONFIG_MAP.get(realm);
                if (serviceConfig == null) {  //Double-Check idiom pattern
                    ServiceConfigManager configManager = new ServiceConfigManager(
                            AUTH_SERVICE_NAME, RestUtils.getToken());
                    serviceConfig = configManager.getOrganizationConfig(realm, null);
                    REALM_SERVICECONFIG_MAP.put(realm, serviceConfig);
                }
            }
        }
        return serviceConfig;
    }

    /**
     * configValue must not be null, because a switch on null throws. Mapping: "ignore"→Ignore,
     * "false"→Required, "true"→Create, "createAlias"→CreateWithAlias. Any other value stays
     * Required.
     */
    private String getProfileMapping(String configValue) {
        // Starts as "Required", so "false" and any unlisted value give the same result.
        String profileSetting = "Required";

        switch (configValue) {
            case "ignore": {
                profileSetting = "Ignore";
                break;
            }
            case "false": {
                profileSetting = "Required";
                break;
            }
            case "createAlias": {
                profileSetting = "CreateWithAlias";
                break;
            }
            case "true": {
                profileSetting = "Create";
                break;
            }
        }

        return profileSetting;
    }

    /**
     * Wraps a SessionBuilder returning a SessionBuilder.
     *
     * <p>Can be inserted into builder chains to check that property keys being set are registered system
     * session properties.
     */
    protected final class SessionPropertyKeyCatchingSessionBuilder implements SessionBuilder {

        /**
         * Every method forwards to this builder. Only setProperty adds a check.
         */
        final SessionBuilder delegate;

        SessionPropertyKeyCatchingSessionBuilder(SessionBuilder delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setType(SessionType type) {
            delegate.setType(type);
        }

        @Override
        public void setMaxSessionTime(long maxSessionTime) {
            delegate.setMaxSessionTime(maxSessionTime);
        }

        @Override
        public void setMaxIdleTime(long maxIdleTime) {
            delegate.setMaxIdleTime(maxIdleTime);
        }

        @Override
        public void setMaxCachingTime(long maxCachingTime) {
            delegate.setMaxCachingTime(maxCachingTime);
        }

        @Override
        public void setClientID(String clientID) {
            delegate.setClientID(clientID);
        }

        @Override
        public void setClientDomain(String clientDomain) {
            delegate.setClientDomain(clientDomain);
        }

        @Override
        public void setProperty(String key, String value) {
            // The check runs before delegating, so a rejected key never reaches the wrapped
            // builder.
            Reject.ifFalse(systemSessionProperties.contains(key),
                    "Trying to set a system property but not registered as such - add to list in AuthTreesGuiceModule");
            delegate.setProperty(key, value);
        }

        /**
         * Bulk properties are forwarded without any key check.
         */
        @Override
        public void setProperties(Map<String, String> properties) {
            delegate.setProperties(properties);
        }

        @Override
        public Map<String, String> getSessionProperties() {
            return delegate.getSessionProperties();
        }

        @Override
        public void enforceSessionQuota(String userDN) {
            delegate.enforceSessionQuota(userDN);
        }

        @Override
        public Session build() throws SessionException {
            return delegate.build();
        }

        /**
         * Returns the wrapper, not the delegate, so chained calls stay key-checked.
         */
        @Override
        public SessionBuilder withSessionCategory(SessionCategory sessionCategory) {
            delegate.withSessionCategory(sessionCategory);
            return this;
        }
    }
}
