/*
 * Handles a tree that has paused until the user returns through an external step. It draws a
 * random suspended ID and builds a login URI carrying that ID together with the current request's
 * query parameters. The result's suspension handler turns that URI into a single callback. A
 * SuspendedAuthSession linking the ID to the auth ID and an expiry time is stored before the
 * callback response is returned, so the URI is valid by the time the client sees it.
 */
package org.braledex.openam.core.rest.authn.trees;

import com.google.common.collect.ImmutableList;
import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.authentication.config.AuthServiceConfig;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

import org.braledex.http.MutableUri;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.nodes.framework.token.SuspendedAuthSession;
import org.braledex.openam.auth.nodes.framework.token.SuspendedAuthSessionException;
import org.braledex.openam.auth.nodes.framework.token.SuspendedAuthSessionStore;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.AuthIdHelper;
import org.braledex.openam.core.rest.authn.RestAuthCallbackHandlerManager;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.services.baseurl.BaseURLProvider;
import org.braledex.openam.services.baseurl.BaseURLProviderFactory;
import org.braledex.openam.shared.security.ThreadLocalSecureRandom;
import org.braledex.openam.sm.config.ConsoleConfigHandler;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.util.encode.Base64url;

/**
 * Handler for a suspended tree result. It stores a suspended authentication session and returns a callback
 * carrying the login URI with which the tree can be resumed.
 */
public class SuspendedTreeResult extends IntermediateTreeResult {
    /**
     * Holds the suspended sessions that the generated suspendedId is later looked up in.
     */
    private final SuspendedAuthSessionStore suspendedAuthSessionStore;
    /**
     * Supplies the per-realm base URL used when no external login page URL is configured.
     */
    private final BaseURLProviderFactory baseURLProviderFactory;

    /**
     * Constructs a {@code SuspendedTreeResult}.
     */
    @Inject
    public SuspendedTreeResult(final RestAuthCallbackHandlerManager callbackHandlerManager,
            final Provider<SessionService> sessionService, final AuthIdHelper authIdHelper,
            final ConsoleConfigHandler configHandler, final SuspendedAuthSessionStore suspendedAuthSessionStore,
            final BaseURLProviderFactory baseURLProviderFactory) {
        super(callbackHandlerManager, sessionService, authIdHelper, configHandler);
        this.suspendedAuthSessionStore = suspendedAuthSessionStore;
        this.baseURLProviderFactory = baseURLProviderFactory;
    }

    /**
     * Any store, URI or node failure is reported as HTTP 500 with the same message, whichever step
     * failed.
     */
    @Override
    public Response process(TreeResult result, TreeResultContext treeResultContext) throws RestAuthException {
        try {
            // 20 bytes from a secure random source give a 160-bit identifier, encoded so it can
            // sit unescaped in a URL query.
            String suspendedId = Base64url.encode(ThreadLocalSecureRandom.nextBytes(20));
            LoginConfiguration configuration = treeResultContext.loginConfiguration;
            URI suspendedURI = getLoginUri(treeResultContext, configuration.getHttpRequest(), suspendedId);
            List<Callback> singleCallback =
                    Collections.singletonList(result.suspensionHandler.handle(suspendedURI));

            String currentAuthId = treeResultContext.authId;
            // The auth ID as it was on arrival and the one computed for this result are both
            // passed to the callback builder.
            String authId = getAuthId(result, treeResultContext);
            // The timeout comes from the realm's authentication service configuration in minutes.
            // For example, 5 minutes gives now plus 300000 ms.
            long expirationTime =
                    Time.currentTimeMillis() + TimeUnit.MINUTES.toMillis(getSuspendedTimeout(treeResultContext));
            SuspendedAuthSession suspendedAuthSession = new SuspendedAuthSession(suspendedId, authId, expirationTime);
            // Stored before the response is built, so a client that follows the URI at once finds
            // the session.
            suspendedAuthSessionStore.create(suspendedAuthSession);

            JsonValue outputCallbacks = constructCallbacks(singleCallback, configuration, currentAuthId, authId);
            return ResponseFactory.createResponse(createResponseConfig(result, authId, outputCallbacks));
        } catch (SuspendedAuthSessionException | URISyntaxException | NodeProcessException ex) {
            throw new RestAuthException(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    "Unable to store the suspended authentication session", ex);
        }
    }

    private long getSuspendedTimeout(TreeResultContext treeResultContext) {
        return getServiceConfig(treeResultContext).getSuspendedAuthSessionTimeoutInMinutes();
    }

    /**
     * An external login page URL wins when configured and non-empty; otherwise the deployment root
     * plus /XUI is used. The URL's own query is kept, the request parameters are merged in, and
     * suspendedId is set last. For example, /login?a=1 with request parameter b=2 yields a query
     * holding a=1, b=2 and suspendedId.
     */
    private URI getLoginUri(TreeResultContext treeResultContext, HttpServletRequest request, String suspendedId)
            throws URISyntaxException {
        AuthServiceConfig serviceConfig = getServiceConfig(treeResultContext);
        String loginUrl = Optional.ofNullable(serviceConfig.getExternalLoginPageUrl())
                .filter(StringUtils::isNotEmpty)
                .orElseGet(() -> getDefaultLoginUrl(request, treeResultContext.realm));

        MutableUri loginUri = new MutableUri(loginUrl);

        // Add any query parameters that were on the original request
        Form loginQuery = new Form()
                .fromQueryString(loginUri.getRawQuery() == null ? "" : loginUri.getRawQuery());
        // Each parameter's value array is copied into an immutable list, so the form holds no
        // reference to the servlet's arrays.
        loginQuery.putAll(Collections.unmodifiableMap(request.getParameterMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> ImmutableList.copyOf(e.getValue())))));

        // Add the suspended ID of this tree result to the query parameters.
        loginQuery.putSingle("suspendedId", suspendedId);

        // Only the query is rewritten; scheme, host and path stay as in the chosen login URL.
        loginUri.setRawQuery(loginQuery.toQueryString());

        return loginUri.asURI();
    }

    /**
     * The root URL is derived from the incoming request using the realm's base URL provider.
     */
    private String getDefaultLoginUrl(HttpServletRequest request, Realm realm) {
        BaseURLProvider baseURLProvider = baseURLProviderFactory.get(realm);
        String deploymentUrl = baseURLProvider.getRootURL(request);
        return deploymentUrl + "/XUI";
    }
}
