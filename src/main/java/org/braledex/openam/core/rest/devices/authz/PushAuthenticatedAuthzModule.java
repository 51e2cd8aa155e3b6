package org.braledex.openam.core.rest.devices.authz;

import com.google.common.collect.ImmutableSet;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.debug.Debug;

import java.security.PrivilegedAction;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.openam.utils.Config;

/**
 * Authorisation Module to verify Push POST requests represent successful authentication.
 */
public class PushAuthenticatedAuthzModule extends SpecificModuleAuthenticatedAuthzModule {

    /**
     * Either the authentication module type or its registration variant counts as proof of Push
     * authentication.
     */
    private static final String MODULE_TYPE = "AuthenticatorPush";
    private static final String MODULE_TYPE_REG = "AuthenticatorPushRegistration";
    private static final String NAME = PushAuthenticatedAuthzModule.class.getSimpleName();

    /**
     * Constructs a new {@code PushAuthenticatedAuthzModule} instance.
     *
     * @param adminTokenAction AM admin token action.
     * @param sessionService OpenAM session configuration.
     * @param debug Restlet debug logger instance.
     */
    @Inject
    public PushAuthenticatedAuthzModule(PrivilegedAction<SSOToken> adminTokenAction,
            Config<SessionService> sessionService, @Named("frRest") Debug debug) {
        super(adminTokenAction, sessionService, debug);
    }

    /**
     * Matching is exact and case-sensitive, since the set's contains is used on the split token
     * values.
     */
    @Override
    Set<String> getAuthenticationMethodNames() {
        return ImmutableSet.of(MODULE_TYPE, MODULE_TYPE_REG);
    }

    public String getName() {
        return NAME;
    }
}
