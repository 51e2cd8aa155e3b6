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
 * Authorisation Module to verify OATH POST requests represent successful authentication.
 */
public class OathAuthenticatedAuthzModule extends SpecificModuleAuthenticatedAuthzModule {

    /**
     * Compared against the realm-unqualified type of each module instance named in the token's
     * AuthType, not against the instance name itself.
     */
    private static final String MODULE_TYPE = "AuthenticatorOATH";
    private static final String NAME = OathAuthenticatedAuthzModule.class.getSimpleName();

    /**
     * Constructs a new {@code OathAuthenticatedAuthzModule} instance.
     *
     * @param adminTokenAction AM admin token action.
     * @param sessionService OpenAM session configuration.
     * @param debug Restlet debug logger instance.
     */
    @Inject
    public OathAuthenticatedAuthzModule(PrivilegedAction<SSOToken> adminTokenAction,
            Config<SessionService> sessionService, @Named("frRest") Debug debug) {
        super(adminTokenAction, sessionService, debug);
    }

    /**
     * Only consulted when recovery codes use legacy unprotected storage; otherwise any authorised
     * owner passes.
     */
    @Override
    Set<String> getAuthenticationMethodNames() {
        return ImmutableSet.of(MODULE_TYPE);
    }

    public String getName() {
        return NAME;
    }
}
