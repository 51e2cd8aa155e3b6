/*
 * Shared base for tree outcomes that still need input from the client. It turns callbacks into
 * JSON through the callback handler manager, and when the manager answers with a response
 * exception, it puts an auth id into that exception's JSON before rethrowing it. getAuthId stores
 * the tree state in the authentication session, optionally whitelists the session with a claim
 * token, and then issues an auth id for it. createResponseConfig combines that id, the callbacks
 * and the tree's return properties into the response body. The realm's authentication service
 * configuration decides whether whitelisting applies.
 */
package org.braledex.openam.core.rest.authn.trees;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.authentication.config.AuthServiceConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.security.auth.callback.Callback;

import org.braledex.http.protocol.Status;
import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.braledex.openam.core.rest.authn.AuthIdHelper;
import org.braledex.openam.core.rest.authn.RestAuthCallbackHandlerManager;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthResponseException;
import org.braledex.openam.core.rest.authn.exceptions.RetryRestAuthResponseException;
import org.braledex.openam.session.Session;
import org.braledex.openam.sm.config.ConsoleConfigHandler;
import org.braledex.util.Function;

/**
 * Abstract super-class for intermediary tree results
 */
abstract class IntermediateTreeResult implements ProcessTreeResult {

    private final RestAuthCallbackHandlerManager callbackHandlerManager;
    private final Provider<SessionService> sessionService;
    private final AuthIdHelper authIdHelper;
    private final ConsoleConfigHandler configHandler;

    @Inject
    public IntermediateTreeResult(RestAuthCallbackHandlerManager callbackHandlerManager,
                  Provider<SessionService> sessionService,
                  AuthIdHelper authIdHelper,
                  ConsoleConfigHandler configHandler) {
        this.callbackHandlerManager = callbackHandlerManager;
        this.sessionService = sessionService;
        this.authIdHelper = authIdHelper;
        this.configHandler = configHandler;
    }

    /**
     * A retry response gets prevAuthId and any other response exception gets authId; the
     * exception's JSON is changed in place and the same exception is rethrown.
     */
    JsonValue constructCallbacks(List<Callback> callbacks, LoginConfiguration loginConfiguration,
                                 String prevAuthId, String authId) throws RestAuthException {
        try {
            return callbackHandlerManager.handleCallbacks(loginConfiguration.getHttpRequest(),
                    loginConfiguration.getHttpResponse(), callbacks);
        } catch (RetryRestAuthResponseException e) {
            e.getJsonResponse().put("authId", prevAuthId);
            throw e;
        } catch (RestAuthResponseException e) {
            e.getJsonResponse().put("authId", authId);
            throw e;
        }
    }

    /**
     * This works like the other overload, but the id is produced lazily: authIdGen receives false
     * for a retry and true for any other response exception, so no id is generated when the
     * callbacks are handled without an exception.
     */
    JsonValue constructCallbacks(List<Callback> callbacks, LoginConfiguration loginConfiguration,
                                 Function<Boolean, String, RestAuthException> authIdGen) throws RestAuthException {
        try {
            return callbackHandlerManager.handleCallbacks(loginConfiguration.getHttpRequest(),
                    loginConfiguration.getHttpResponse(), callbacks);
        } catch (RetryRestAuthResponseException e) {
            e.getJsonResponse().put("authId", authIdGen.apply(false));
            throw e;
        } catch (RestAuthResponseException e) {
            e.getJsonResponse().put("authId", authIdGen.apply(true));
            throw e;
        }
    }

    String getAuthId(TreeResult result, TreeResultContext treeResultContext) throws RestAuthException {
        return getAuthId(result, treeResultContext, null);
    }

    /**
     * With whitelisting on, the token is the claim read from refAuthId, or a new random UUID when
     * refAuthId is null; with whitelisting off, the token stays null. The session is updated
     * before the auth id is created, and the id embeds the session ID, the incoming auth id, the
     * maximum duration and the token. Each call rewrites the stored tree state.
     */
    String getAuthId(TreeResult result, TreeResultContext treeResultContext, String refAuthId)
            throws RestAuthException {
        boolean whitelisting = whitelistingEnabled(treeResultContext);
        String whitelistToken = null;
        if (whitelisting) {
            whitelistToken = refAuthId != null ? authIdHelper.getWhitelistClaim(refAuthId) :
                    UUID.randomUUID().toString();
        }
        updateAuthSession(treeResultContext.authSession, result, whitelistToken, treeResultContext, whitelisting);
        return authIdHelper.createAuthId(treeResultContext.loginConfiguration, treeResultContext.realm.asDN(),
                treeResultContext.authSession.getID(), treeResultContext.authId,
                treeResultContext.maxDurationInMinutes, whitelistToken);
    }

    JsonValue createResponseConfig(TreeResult result, String authId, JsonValue outputCallbacks) {
        final JsonValue responseConfig = json(object(field("authId", authId),
                field("callbacks", outputCallbacks.getObject())));
        // Return properties are put after authId and callbacks, so a property with either of those
        // keys replaces that entry; null values are skipped.
        if (result.returnProperties != null && !result.returnProperties.isEmpty()) {
            // Copy any non-null return properties into the response.
            for (String key : result.returnProperties.keySet()) {
                final Object value = result.returnProperties.get(key);
                if (value != null) {
                    responseConfig.put(key, value);
                }
            }
        }
        return responseConfig;
    }

    AuthServiceConfig getServiceConfig(TreeResultContext treeResultContext) {
        return configHandler.getConfig(treeResultContext.realm.asPath(), AuthServiceConfig.Builder.class);
    }

    private boolean whitelistingEnabled(TreeResultContext treeResultContext) {
        return getServiceConfig(treeResultContext).isWhitelistingEnabled();
    }

    private void updateAuthSession(Session authSession, TreeResult result, String whitelistToken,
                                   TreeResultContext treeResultContext, boolean whitelisting)
            throws RestAuthException {
        try {
            // The tree state is serialized to JSON bytes and stored as a UTF-8 string in the
            // session property "treeState".
            sessionService.get().setProperty(authSession, "treeState",
                    new String(Json.writeJson(result.treeState.toJson()), StandardCharsets.UTF_8));
            if (whitelisting) {
                String oldState = null;
                // Without an incoming auth id there is no previous claim, so null is passed as the
                // old state.
                if (treeResultContext.authId != null) {
                    oldState = authIdHelper.getWhitelistClaim(treeResultContext.authId);
                }
                sessionService.get().whitelist(authSession, oldState, whitelistToken);
            }
        } catch (IOException | SessionException e) {
            // Both serialization failures and session failures surface as a 500 error with this
            // message.
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Cannot serialize tree state", e);
        }
    }
}
