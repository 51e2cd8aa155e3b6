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
 * Authorisation Module to verify WebAuthn POST requests represent successful authentication.
 */
public class WebAuthnAuthenticatedAuthzModule extends SpecificModuleAuthenticatedAuthzModule {

    /**
     * Matched against the pipe-separated NodeType session property, so only tree authentication
     * through this node type qualifies here.
     */
    private static final String NODE_TYPE = "WebAuthnAuthentication";
    private static final String NAME = WebAuthnAuthenticatedAuthzModule.class.getSimpleName();

    /**
     * Constructs a new {@code WebAuthnAuthenticatedAuthzModule} instance.
     *
     * @param adminTokenAction AM admin token action.
     * @param sessionService OpenAM session configuration.
     * @param debug Restlet debug logger instance.
     */
    @Inject
    public WebAuthnAuthenticatedAuthzModule(PrivilegedAction<SSOToken> adminTokenAction,
            Config<SessionService> sessionService, @Named("frRest") Debug debug) {
        super(adminTokenAction, sessionService, debug);
    }

    /**
     * No module types are listed, so AuthType-based module sessions never satisfy this check; only
     * the node path can permit.
     */
    @Override
    Set<String> getAuthenticationMethodNames() {
        return ImmutableSet.of(NODE_TYPE);
    }

    public String getName() {
        return NAME;
    }
}
