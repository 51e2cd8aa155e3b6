package org.braledex.openam.core.rest.devices;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.Set;

import javax.inject.Provider;

import org.braledex.openam.core.rest.devices.filters.AuthenticatedDeviceFilter;
import org.braledex.openam.core.rest.devices.filters.AuthenticationApproachChecker;
import org.braledex.openam.core.rest.devices.filters.Specific2FaModuleAuthenticatedAuthzModule;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.utils.CollectionUtils;

/**
 * Module relating to the Core REST Devices provided by this project.
 */
public class CoreRestDeviceGuiceModule extends AbstractModule {

    /**
     * These names are matched as exact, case-sensitive strings against two things: the instance
     * types of the modules listed in the session's AuthType property, and the node names in its
     * NodeType property. A session passes if any single entry matches.
     */
    private final Set<String> OATH_METHODS = Collections.singleton("AuthenticatorOATH");
    /**
     * Both names count, so a session that went only through the registration step also satisfies
     * the Push checks.
     */
    private final Set<String> PUSH_METHODS = CollectionUtils.asSet("AuthenticatorPush",
            "AuthenticatorPushRegistration");
    /**
     * An immutable singleton, like OATH_METHODS. Renaming the WebAuthn node or module type without
     * changing this string makes every WebAuthn check fail.
     */
    private final Set<String> WEB_AUTHN_METHODS = Collections.singleton("WebAuthnAuthentication");

    /**
     * Provide an {@link AuthenticatedDeviceFilter} with a mapping of OATH authorization setting check methods.
     *
     * @param authenticationApproachChecker Instance of {@link AuthenticationApproachChecker} to be able to run test
     *                                      methods.
     * @return instance of {@link AuthenticatedDeviceFilter} with a mapping for Oath set to the oath checking method.
     */
    @Provides
    @Named("OATH")
    @Inject
    AuthenticatedDeviceFilter oathAuthenticatedDeviceFilter(
            AuthenticationApproachChecker authenticationApproachChecker) {
        // The filter and the authz module for one device type are built from the same set, so they
        // always agree on which methods count. Guice keys each binding by both type and name, so
        // the two classes can share the "OATH", "Push" and "WebAuthn" names without clashing. Each
        // name must match the @Named at the injection point.
        return new AuthenticatedDeviceFilter(authenticationApproachChecker, OATH_METHODS);
    }

    /**
     * Provide an {@link AuthenticatedDeviceFilter} with a mapping of Push authorization setting check methods.
     *
     * @param authenticationApproachChecker Instance of {@link AuthenticationApproachChecker} to be able to run test
     *                                      methods.
     * @return instance of {@link AuthenticatedDeviceFilter} with a mapping for Push set to the push checking method.
     */
    @Provides
    @Named("Push")
    @Inject
    AuthenticatedDeviceFilter pushAuthenticatedDeviceFilter(
            AuthenticationApproachChecker authenticationApproachChecker) {
        return new AuthenticatedDeviceFilter(authenticationApproachChecker, PUSH_METHODS);
    }

    /**
     * Provide an {@link AuthenticatedDeviceFilter} with a mapping of WebAuthn authorization setting check methods.
     *
     * @param authenticationApproachChecker Instance of {@link AuthenticationApproachChecker} to be able to run test
     *                                      methods.
     * @return instance of {@link AuthenticatedDeviceFilter} with a mapping for WebAuthn set to the
     *                                      webAuthn checking method.
     */
    @Provides
    @Named("WebAuthn")
    @Inject
    AuthenticatedDeviceFilter webAuthnAuthenticatedDeviceFilter(
            AuthenticationApproachChecker authenticationApproachChecker) {
        return new AuthenticatedDeviceFilter(authenticationApproachChecker, WEB_AUTHN_METHODS);
    }

    /**
     * Provide an {@link Specific2FaModuleAuthenticatedAuthzModule} with a mapping of OATH authentication method filter.
     *
     * @param identityUtils                     Instance of {@link IdentityUtils} to check over property map values.
     * @param authenticationApproachChecker     Instance of {@link AuthenticationApproachChecker} to be able to check
     *                                          authentication approaches.
     * @return instance of {@link Specific2FaModuleAuthenticatedAuthzModule} with a mapping for OATH set to the oath
     *                      checking method.
     */
    @Provides
    @Named("OATH")
    @Inject
    Specific2FaModuleAuthenticatedAuthzModule oathDeviceAuthorizationFilter(
            Provider<IdentityUtils> identityUtils,
            AuthenticationApproachChecker authenticationApproachChecker) {
        // IdentityUtils is handed on as a Provider and is not resolved in this method. The OATH
        // set is an immutable singleton.
        return new Specific2FaModuleAuthenticatedAuthzModule(
                identityUtils, authenticationApproachChecker, OATH_METHODS);
    }

    /**
     * Provide an {@link Specific2FaModuleAuthenticatedAuthzModule} with a mapping of Push authentication method filter.
     *
     * @param identityUtils                     Instance of {@link IdentityUtils} to check over property map values.
     * @param authenticationApproachChecker     Instance of {@link AuthenticationApproachChecker} to be able to check
     *                                          authentication approaches.
     * @return instance of {@link Specific2FaModuleAuthenticatedAuthzModule} with a mapping for Push set to the push
     *                      checking method.
     */
    @Provides
    @Named("Push")
    @Inject
    Specific2FaModuleAuthenticatedAuthzModule pushDeviceAuthorizationFilter(
            Provider<IdentityUtils> identityUtils,
            AuthenticationApproachChecker authenticationApproachChecker) {
        return new Specific2FaModuleAuthenticatedAuthzModule(
                identityUtils, authenticationApproachChecker, PUSH_METHODS);
    }

    /**
     * Provide an {@link Specific2FaModuleAuthenticatedAuthzModule} with a mapping of WebAuthn authentication method filter.
     *
     * @param identityUtils                     Instance of {@link IdentityUtils} to check over property map values.
     * @param authenticationApproachChecker     Instance of {@link AuthenticationApproachChecker} to be able to check
     *                                          authentication approaches.
     * @return instance of {@link Specific2FaModuleAuthenticatedAuthzModule} with a mapping for WebAuthn set to the
     *                      webAuthn checking method.
     */
    @Provides
    @Named("WebAuthn")
    @Inject
    Specific2FaModuleAuthenticatedAuthzModule webAuthnDeviceAuthorizationFilter(
            Provider<IdentityUtils> identityUtils,
            AuthenticationApproachChecker authenticationApproachChecker) {
        return new Specific2FaModuleAuthenticatedAuthzModule(
                identityUtils, authenticationApproachChecker, WEB_AUTHN_METHODS);
    }

}
