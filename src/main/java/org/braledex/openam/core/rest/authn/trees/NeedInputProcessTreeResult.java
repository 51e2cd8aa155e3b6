/*
 * Answers a tree that has paused for input. It renders the tree's callbacks as JSON, and if any
 * remain, it returns them together with a fresh auth id and the tree's return properties. When
 * rendering yields no callbacks, it hands control back by running the supplied
 * evaluate-and-process step instead. A reentry cookie is added only when one of the callbacks is a
 * redirect.
 */
package org.braledex.openam.core.rest.authn.trees;

import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.authentication.spi.RedirectCallback;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.security.auth.callback.Callback;

import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.braledex.openam.core.rest.authn.AuthIdHelper;
import org.braledex.openam.core.rest.authn.RestAuthCallbackHandlerManager;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.headers.CookieUtilsWrapper;
import org.braledex.openam.sm.config.ConsoleConfigHandler;
import org.braledex.openam.utils.Time;
import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/**
 * Given {@link Callback}s creates a response and outputs callbacks to client.
 */
public class NeedInputProcessTreeResult extends IntermediateTreeResult {

    private static final String REENTRY_COOKIE_NAME = "reentry";
    private static final String PATH = "/";
    private final CookieUtilsWrapper cookieUtils;

    @Inject
    public NeedInputProcessTreeResult(RestAuthCallbackHandlerManager callbackHandlerManager,
                                      Provider<SessionService> sessionService, AuthIdHelper authIdHelper,
                                      ConsoleConfigHandler configHandler, CookieUtilsWrapper cookieUtils) {
        super(callbackHandlerManager, sessionService, authIdHelper, configHandler);
        this.cookieUtils = cookieUtils;
    }

    @Override
    public Response process(TreeResult result, TreeResultContext treeResultContext) throws RestAuthException {
        // A result with no callbacks is rejected before any work is done.
        Reject.ifTrue(result.callbacks.isEmpty());

        final String currentAuthId = treeResultContext.authId;
        // For a retry response, the generator reuses the whitelist claim of the current auth id;
        // for any other response exception, it creates a new one. Both routes also store the tree
        // state.
        final JsonValue outputCallbacks = constructCallbacks(result.callbacks, treeResultContext.loginConfiguration,
                useNewAuthId -> useNewAuthId ? getAuthId(result, treeResultContext) :
                        getAuthId(result, treeResultContext, currentAuthId));
        // Empty callback JSON means there is nothing to send to the client, so the tree is
        // evaluated again.
        if (outputCallbacks.size() == 0) {
            return treeResultContext.evaluateTreeAndProcessResult.get();
        }
        // getAuthId runs again here, storing the tree state and, when whitelisting is on, a new
        // random token.
        String authId = getAuthId(result, treeResultContext);
        final JsonValue responseConfig = createResponseConfig(result, authId, outputCallbacks);
        return ResponseFactory.createResponse(responseConfig).addHeaders(reentryCookie(result));
    }

    private Header[] reentryCookie(TreeResult result) {
        // If there is no RedirectCallback, an empty header array is returned.
        if (result.callbacks.stream().noneMatch(c -> c instanceof RedirectCallback)) {
            return new Header[0];
        }
        // The expiry is 15 minutes ahead, which is 900,000 ms, so a current time of 1,000,000 ms
        // gives an expiry of 1,900,000 ms.
        final long expiryInMillis = Time.currentTimeMillis()
                + Duration.duration(15L, TimeUnit.MINUTES).to(TimeUnit.MILLISECONDS);
        // The cookie holds the current node id, applies to path "/", sets no domain and follows
        // the configured secure flag. HttpOnly is off, so scripts can read it.
        return new Header[] {
                new SetCookieHeader(Collections.singletonList(new Cookie()
                    .setName(REENTRY_COOKIE_NAME)
                    .setValue(result.treeState.currentNodeId.toString())
                    .setPath(PATH)
                    .setDomain(null)
                    .setExpires(new Date(expiryInMillis))
                    .setSecure(cookieUtils.isCookieSecure())
                    .setHttpOnly(false)))
        };
    }
}
