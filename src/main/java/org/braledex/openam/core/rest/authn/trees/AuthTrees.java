/*
 * Runs an authentication tree for a REST login request and turns the tree's outcome into an HTTP
 * response. invokeTree takes the login configuration through these steps: it resolves the goto
 * URLs, handles transactional advice, and skips tree processing when a valid existing session
 * needs no upgrade. Otherwise it loads or creates an authentication session, restores the tree
 * state saved on that session, and seeds shared state. evaluateTreeAndProcessResult then runs the
 * engine and hands the result to an outcome-specific processor. It also passes that processor a
 * callback that re-enters evaluation with the new callbacks and tree state.
 */
package org.braledex.openam.core.rest.authn.trees;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionConstants;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.config.AuthServiceConfig;
import com.sun.identity.authentication.service.CompositeAdvices;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.security.auth.callback.Callback;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.audit.context.AuditRequestContext;
import org.braledex.openam.auth.node.api.ExternalRequestContext;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.auth.trees.engine.AuthTreeExecutor;
import org.braledex.openam.auth.trees.engine.AuthTreeService;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.braledex.openam.auth.trees.engine.TreeState;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.authentication.SessionUpgradeVerifier;
import org.braledex.openam.core.CoreServicesWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.AuthIdHelper;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.services.baseurl.BaseURLProviderFactory;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.authentication.DelegatedAuthenticationOperations;
import org.braledex.openam.shared.security.whitelist.RedirectUrlValidator;
import org.braledex.openam.sm.config.ConsoleConfigHandler;
import org.braledex.openam.transactions.core.Transaction;
import org.braledex.openam.utils.ClientUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations on a tree.
 */
public class AuthTrees {
    /**
     * Session property under which a serialised tree state is stored; getTreeState reads it to
     * resume a tree across requests.
     */
    private static final String TREE_STATE_PROPERTY_NAME = "treeState";
    /**
     * Resource bundle base name, looked up in the request's preferred locale when a node fails, to
     * build the localised error message.
     */
    private static final String BUNDLE = AuthTrees.class.getName();
    private final Logger logger = LoggerFactory.getLogger(AuthTrees.class);
    private final AuthTreeService authTreeService;
    private final AuthIdHelper authIdHelper;
    private final AuthTreeExecutor engine;
    /**
     * Held as a provider, so each use below fetches the session service at that point instead of
     * binding one instance when this object is built.
     */
    private final Provider<SessionService> sessionServiceProvider;
    private final TransactionHelper transactionHelper;
    private final ProcessResultFactory processResultFactory;
    private final SessionUpgradeVerifier sessionUpgradeVerifier;
    private final CoreServicesWrapper coreServicesWrapper;
    private final RealmHelper realmHelper;
    private final RedirectUrlValidator<String> redirectValidator;
    private final ConsoleConfigHandler configHandler;
    private final BaseURLProviderFactory baseURLProviderFactory;
    private final IdentityUtils identityUtils;

    /**
     * All args constructor.
     */
    @Inject
    public AuthTrees(AuthTreeService authTreeService, AuthIdHelper authIdHelper, AuthTreeExecutor engine,
                     Provider<SessionService> sessionServiceProvider, TransactionHelper transactionHelper,
                     ProcessResultFactory processResultFactory, SessionUpgradeVerifier sessionUpgradeVerifier,
                     CoreServicesWrapper coreServicesWrapper, RealmHelper realmHelper,
                     RedirectUrlValidator<String> redirectValidator, ConsoleConfigHandler configHandler,
                     BaseURLProviderFactory baseURLProviderFactory, IdentityUtils identityUtils) {
        this.authTreeService = authTreeService;
        this.authIdHelper = authIdHelper;
        this.engine = engine;
        this.sessionServiceProvider = sessionServiceProvider;
        this.transactionHelper = transactionHelper;
        this.processResultFactory = processResultFactory;
        this.sessionUpgradeVerifier = sessionUpgradeVerifier;
        this.coreServicesWrapper = coreServicesWrapper;
        this.realmHelper = realmHelper;
        this.redirectValidator = redirectValidator;
        this.configHandler = configHandler;
        this.baseURLProviderFactory = baseURLProviderFactory;
        this.identityUtils = identityUtils;
    }

    /**
     * Get a particular tree for a given realm.
     *
     * @param realm      The tree's realm.
     * @param indexValue The tree's name.
     * @return The tree, if it exists.
     */
    public Optional<Tree> getTree(Realm realm, String indexValue) {
        // Only the existence check is done here; invokeTree fetches the tree itself again, so a
        // tree deleted after this check still fails there with a 500.
        return authTreeService.hasTree(realm, indexValue)
                ? Optional.of(new Tree(realm, indexValue))
                : Optional.empty();
    }

    /**
     * See {@link #invokeTree(LoginConfiguration, Realm, Tree, List, String, CompositeAdvices, boolean)}.
     *
     * @param loginConfiguration See method above.
     * @param realm              See method above.
     * @param tree               See method above.
     * @param callbacks          See method above.
     * @param authId             See method above.
     * @return See method above.
     * @throws RestAuthException See method above.
     */
    public Response invokeTree(LoginConfiguration loginConfiguration, Realm realm, Tree tree, List<Callback> callbacks,
                              String authId) throws RestAuthException {
        // Non-transactional entry point: no composite advices and not resumed from a suspended
        // state.
        return invokeTree(loginConfiguration, realm, tree, callbacks, authId, null, false);
    }

    /**
     * This is the method that performs the actual trigger of an authentication tree.
     *
     * <p>
     *     The most basic signature of this is the minimal required for {@link #invokeTree(LoginConfiguration, Realm,
     *     Tree, List, String)}, but also has an optional parameter of composite advices in support of transactional
     *     authentication (otherwise null for most use-cases).
     * </p>
     *
     * @param loginConfiguration See method above.
     * @param realm              See method above.
     * @param tree               See method above.
     * @param callbacks          See method above.
     * @param authId             See method above.
     * @param compositeAdvices   Composite advices when performing transactional authentication, otherwise null.
     * @param resumedFromSuspend Whether the tree is being resumed from a suspended state.
     * @return The response from the authentication tree.
     * @throws RestAuthException Thrown when any type of error occurred.
     */
    public Response invokeTree(LoginConfiguration loginConfiguration, Realm realm, Tree tree, List<Callback> callbacks,
                              String authId, CompositeAdvices compositeAdvices,
                              boolean resumedFromSuspend) throws RestAuthException {
        // Stays null unless the index type is LEVEL; it is captured before the configuration may
        // be rewritten to SERVICE further down.
        Integer targetAuthLevel = null;
        Transaction transaction = null;

        if (loginConfiguration.getIndexType().equals(AuthIndexType.LEVEL)) {
            // The index value must be a decimal integer here; parseInt throws
            // NumberFormatException otherwise, e.g. "2" gives level 2.
            targetAuthLevel = Integer.parseInt(loginConfiguration.getIndexValue());
            logger.debug("targetAuthLevel: {}", targetAuthLevel);
        }

        // Both URLs are worked out once, from the request's goto parameters, before any branch.
        // They can end the request early in the transaction-failure and no-more-authentication
        // paths.
        final String successUrl = getSuccessUrl(realm, loginConfiguration);
        final String failureUrl = getFailureUrl(realm, loginConfiguration);

        if (compositeAdvices != null && compositeAdvices.isTransactional()) {
            //this request is a transactional authentication
            if (compositeAdvices.getTransaction() == null) {
                // A transactional request without a transaction is refused as unauthorised before
                // any session or tree work is done.
                throw new RestAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "No transaction passed in compositeAdvices.");
            }
            transaction = compositeAdvices.getTransaction();
            logger.debug("transactional composite advices {}", transaction);

            // The transaction is started only when the helper decides this authId marks its
            // beginning; later rounds of the same transaction skip this.
            if (transactionHelper.isTransactionStarting(authId, transaction)) {
                transactionHelper.startTransaction(transaction);
                logger.debug("authId {}", authId);
            }

            // The caller's existing session must belong to the transaction's subject; a missing
            // token or an unreadable session also yields a transaction failure response here.
            if (!isOldSessionSubjectSameAsTransactionOwner(loginConfiguration, transaction)) {
                return ResponseFactory.createResponse(transactionHelper.transactionFailure(transaction,
                        loginConfiguration, realm, successUrl));
            }
        } else {
            if (loginConfiguration.getIndexType().equals(AuthIndexType.LEVEL)
                    || loginConfiguration.getIndexType().equals(AuthIndexType.COMPOSITE)) {
                // Level and composite requests are redirected to this tree by name. As a result,
                // the upgrade check just below and later processing see a SERVICE index naming
                // this tree.
                loginConfiguration.indexType(AuthIndexType.SERVICE).indexValue(tree.treeId);
            }
        }

        logger.debug("successUrl {}", successUrl);
        logger.debug("failureUrl {}", failureUrl);

        // Short-circuits when a valid existing session is present, force-auth is off, and no
        // session upgrade is needed for the (possibly rewritten) index.
        if (noMoreAuthenticationRequired(loginConfiguration)) {
            logger.debug("no more authentication required");

            // An explicit goto URL wins; otherwise the successURL property of the existing session
            // is used, which may itself be empty.
            final String targetSuccessUrl = StringUtils.isEmpty(successUrl)
                    ? getSuccessUrlFromSession(loginConfiguration.getSSOTokenId())
                    : successUrl;

            return ResponseFactory.createResponse(getSuccessAuthResponse(loginConfiguration.getSSOTokenId(),
                    targetSuccessUrl, realm.asPath()));
        }

        Session authSession;
        try {
            // Either reuses the in-progress authentication session named by the request or builds
            // a fresh one; the audit tracking id is taken from it right away.
            authSession = constructAuthSession(loginConfiguration.getSessionId(), realm);
            initialiseAuditContext(authSession);
        } catch (RestAuthException re) {
            logger.error("Unable to construct an appropriate auth session", re);
            // Any failure to get a session becomes the standard authentication failure, with no
            // tree state attached.
            throw FailureProcessTreeResult.authFailureException(null, null, re);
        }

        AuthTree authTree = authTreeService.getTree(tree.realm, tree.treeId)
                .orElseThrow(() -> new RestAuthException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Tree no longer "
                        + "exists: " + tree.treeId));

        // A session that already holds tree state resumes where it stopped; a new session, or
        // unreadable state, starts from the initial state for the realm and target level.
        TreeState treeState = getTreeState(realm, authSession, targetAuthLevel);

        if (!StringUtils.isEmpty(successUrl)) {
            // Stored so that getResolvedSuccessUrl can fall back to the caller's goto URL when no
            // node sets successUrl.
            treeState.sharedState.put("userGotoParam", successUrl);
        }

        if (!StringUtils.isEmpty(failureUrl)) {
            // Same fallback for failure: nodes may set failureUrl, and otherwise this
            // caller-supplied value is used.
            treeState.sharedState.put("userGotoOnFailParam", failureUrl);
        }

        // Seed in the username from the old session
        try {
            // The username from an existing session is copied in only when the tree state has none
            // yet, so a name already gathered by nodes is never overwritten.
            if (StringUtils.isNotEmpty(loginConfiguration.getSSOTokenId()) && !treeState.sharedState.keys()
                    .contains("username")) {
                SSOToken existingSSOToken = coreServicesWrapper.getExistingValidSSOToken(
                        new SessionID(loginConfiguration.getSSOTokenId()));

                // An expired or invalid session gives no token, and so no username to seed.
                if (existingSSOToken != null) {
                    // The username is read from the session property named UserToken.
                    treeState.sharedState.put("username", existingSSOToken.getProperty("UserToken"));
                }
            }

            // Choice properties left on the authentication session are blanked before the tree
            // runs again.
            if (authSession.getProperties().containsKey("authSelectionChoices")) {
                SessionService sessionService = sessionServiceProvider.get();
                sessionService.setProperty(authSession, "authSelectionChoices", "");
                sessionService.setProperty(authSession, "authSelectionChoiceNames", "");
            }
        } catch (SessionException e) {
            // Session update failures and existing-session read failures are both reported as
            // 500s, each with its own message.
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Failed to update session", e);
        } catch (SSOException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Failed to read existing session", e);
        }

        return evaluateTreeAndProcessResult(loginConfiguration, realm, callbacks, authId, transaction, authSession,
                authTree, treeState, resumedFromSuspend);
    }

    /**
     * Runs one pass of the tree, then builds the context used by the outcome processor. The
     * context's supplier calls this method again with the pass's callbacks and tree state, so a
     * processor can trigger another evaluation without going back through invokeTree.
     */
    private Response evaluateTreeAndProcessResult(LoginConfiguration loginConfiguration, Realm realm,
                                                 List<Callback> callbacks, String authId, Transaction transaction,
                                                 Session authSession, AuthTree authTree,
                                                 TreeState treeState, boolean resumedFromSuspend)
            throws RestAuthException {

        // The engine receives the full external request context (headers, cookies, locales, client
        // IP, server URL) built from the servlet request.
        final TreeResult result = processTree(realm, callbacks, authTree, getExternalRequestContext(loginConfiguration),
                treeState, resumedFromSuspend);

        logger.debug("treeResult after process: callbacks {} \n outcome {} \n sharedState {}", result.callbacks, result
                .outcome, result.treeState.sharedState);

        // The whitelist check runs after the tree has run and before any outcome is processed; a
        // failed check throws an auth failure instead of building a response.
        if (whitelistingEnabled(realm.asPath())) {
            validateWhitelistToken(authId, authSession);
        }

        // URLs are resolved from the post-processing shared state, so URLs set by nodes during
        // this pass take effect.
        String resolvedSuccessUrl = getResolvedSuccessUrl(result.treeState.sharedState, realm);
        String resolvedFailureUrl = getResolvedFailureUrl(result.treeState.sharedState, realm);

        logger.debug("resolvedFailureUrl {}", resolvedFailureUrl);
        logger.debug("resolvedSuccessUrl {}", resolvedSuccessUrl);

        // A null username skips identity lookup, leaving the processors a null identity.
        String username = result.treeState.sharedState.get("username").asString();
        AMIdentity identity = (username == null) ? null : getIdentity(username, realm);

        final TreeResultContext treeResultContext = new TreeResultContext(transaction, transactionHelper, identity,
                authId, authSession, loginConfiguration, realm, authTree, resolvedSuccessUrl, resolvedFailureUrl,
                getAuthenticationMaxDuration(realm.asPath()),
                () -> evaluateTreeAndProcessResult(loginConfiguration, realm, result.callbacks, authId, transaction,
                        authSession, authTree, result.treeState, resumedFromSuspend));

        // The outcome picks the processor; it alone builds the final response from the result and
        // context.
        return processResultFactory.get(result.outcome).process(result, treeResultContext);
    }

    private AMIdentity getIdentity(String username, Realm realm) {
        // Lookup order is user, then agent, both through AuthD. If neither is found, an identity
        // is built from a universal user id that uses the lower-cased realm path, while the realm
        // itself is passed unchanged.
        return getIdentityFromAuthD(IdType.USER, username, realm)
                .orElseGet(() -> getIdentityFromAuthD(IdType.AGENT, username, realm)
                        .orElseGet(() -> identityUtils.getAmIdentity(null,
                                identityUtils.getUniversalId(username, IdType.USER, realm.asPath().toLowerCase()),
                                IdType.USER, realm.asPath())));
    }

    private Optional<AMIdentity> getIdentityFromAuthD(IdType idType, String username, Realm realm) {
        return coreServicesWrapper.getAuthD().getIdentity(idType, username, realm.asDN());
    }

    private boolean isOldSessionSubjectSameAsTransactionOwner(LoginConfiguration loginConfiguration,
                                                              Transaction transaction) {
        try {
            // Without an existing token there is no subject to compare, so the transaction owner
            // check fails.
            String ssoTokenId = loginConfiguration.getSSOTokenId();
            if (StringUtils.isEmpty(ssoTokenId)) {
                return false;
            }
            String oldUserUuid = coreServicesWrapper.getUnderlyingSession(ssoTokenId).getUUID();

            // The old session's UUID must equal the transaction subject exactly; a
            // SessionException while reading the session also counts as a mismatch.
            return Objects.equals(oldUserUuid, transaction.getSubject());
        } catch (SessionException se) {
            logger.debug("Failure retrieving session", se);
            return false;
        }

    }

    /**
     * Links audit events for this request to the session's AMCtxId tracking id when the session
     * has one. A failure to read it is only logged, so auditing problems never block login.
     */
    private void initialiseAuditContext(Session authSession) throws RestAuthException {
        final AuditRequestContext auditRequestContext = AuditRequestContext.getAuditRequestContext();
        if (authSession != null) {
            try {
                String sessionTrackingId = authSession.getProperty("AMCtxId");
                if (sessionTrackingId != null) {
                    auditRequestContext.addTrackingId(sessionTrackingId);
                }
            } catch (SessionException e) {
                logger.error("Unable to extract the tracking id from the session", e);
            }
        }
    }

    private void validateWhitelistToken(String authId, Session authSession) throws RestAuthException {
        try {
            // With no authId there is no whitelist claim, so the session service is asked about a
            // null state.
            String state = null;
            if (authId != null) {
                state = authIdHelper.getWhitelistClaim(authId);
            }
            if (!sessionServiceProvider.get().isWhitelisted(authSession, state)) {
                // This failure is thrown inside the try, so the multi-catch below catches it and
                // throws it again as a new auth failure with it as the cause.
                throw FailureProcessTreeResult.authFailureException(null, null, null);
            }
        } catch (RestAuthException | SessionException e) {
            throw FailureProcessTreeResult.authFailureException(null, null, e);
        }
    }

    private String getResolvedSuccessUrl(JsonValue sharedState, Realm realm) throws RestAuthException {
        // Precedence is successUrl set by a node, then the caller's userGotoParam seeded in
        // invokeTree, then the realm's configured success URL, and finally an empty string.
        if (sharedState.isDefined("successUrl")) {
            return sharedState.get("successUrl").asString();
        } else if (sharedState.isDefined("userGotoParam")) {
            return sharedState.get("userGotoParam").asString();
        }

        return realmHelper.getSuccessUrl(realm).orElse("");
    }

    private String getResolvedFailureUrl(JsonValue sharedState, Realm realm) throws RestAuthException {
        // Same precedence for failure: node-set failureUrl, then userGotoOnFailParam, then the
        // realm failure URL, else empty.
        if (sharedState.isDefined("failureUrl")) {
            return sharedState.get("failureUrl").asString();
        } else if (sharedState.isDefined("userGotoOnFailParam")) {
            return sharedState.get("userGotoOnFailParam").asString();
        }

        return realmHelper.getFailureUrl(realm).orElse("");
    }

    private String getSuccessUrl(Realm realm, LoginConfiguration loginConfiguration) throws RestAuthException {

        // The success default passed in is empty, so without a valid goto parameter the result is
        // whatever the validator returns for that default. Realm defaults are applied later, at
        // resolution time.
        return redirectValidator.getGotoRedirectUrl(realm.asDN(), "",
                loginConfiguration.getHttpRequest());
    }

    private String getFailureUrl(Realm realm, LoginConfiguration loginConfiguration) throws RestAuthException {

        // Unlike the success URL, the realm's configured failure URL is the default here, so it
        // can already be present before the tree runs.
        return redirectValidator.getGotoOnFailRedirectUrl(realm.asDN(),
                realmHelper.getFailureUrl(realm).orElse(""), loginConfiguration.getHttpRequest());
    }

    static JsonValue getSuccessAuthResponse(String tokenId, String successUrl, String realm) {
        // Builds the success body, e.g. {"tokenId":"abc","successUrl":"/app","realm":"/"}.
        return json(object(field("tokenId", tokenId), field("successUrl", successUrl), field("realm", realm)));
    }

    /**
     * Same shape without tokenId, for results that produce no session token.
     */
    static JsonValue getSuccessAuthResponseWithNoSession(String successUrl, String realm) {
        return json(object(field("successUrl", successUrl), field("realm", realm)));
    }

    private String getSuccessUrlFromSession(String ssoTokenId) {
        // Starts empty and stays empty if the token is invalid, lacks a successURL property, or
        // the read fails.
        String successUrl = "";
        SSOToken ssoToken = coreServicesWrapper.getExistingValidSSOToken(new SessionID(ssoTokenId));
        try {
            if (ssoToken != null) {
                String successUrlSessProp = ssoToken.getProperty("successURL");

                if (StringUtils.isNotEmpty(successUrlSessProp)) {
                    successUrl = successUrlSessProp;
                }
            }
        } catch (SSOException e) {
            logger.warn("Unable to retrieve successUrl from existing session", e);
        }

        return successUrl;
    }

    private boolean noMoreAuthenticationRequired(LoginConfiguration loginConfiguration) {
        SSOToken ssoToken = coreServicesWrapper.getExistingValidSSOToken(new SessionID(loginConfiguration
                .getSSOTokenId()));
        try {
            // All three conditions must hold. Any exception during the upgrade check is logged and
            // treated as "authentication required", so the tree still runs.
            return ssoToken != null && !loginConfiguration.isForceAuth()
                    && !sessionUpgradeVerifier.isUpgradeRequired(loginConfiguration.getRealm(), ssoToken,
                    loginConfiguration.getIndexType(), loginConfiguration.getIndexValue());
        } catch (Exception e) {
            logger.warn("Unable to check if authentication not required", e);
            return false;
        }
    }

    @VisibleForTesting
    static ListMultimap<String, String> getHttpHeaders(HttpServletRequest request) {
        // Header names are keyed case-insensitively, so "Accept" and "accept" merge under one key;
        // each name keeps its values in the order the request lists them.
        ListMultimap<String, String> headers = Multimaps.newListMultimap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER),
                ArrayList::new);

        Collections.list(request.getHeaderNames())
                .forEach(name -> Collections.list(request.getHeaders(name))
                        .forEach(value -> headers.put(name, value)));


        // Callers get a read-only view, so nodes cannot change the captured headers.
        return Multimaps.unmodifiableListMultimap(headers);
    }

    @VisibleForTesting
    static Map<String, String> getCookies(HttpServletRequest request) {
        Map<String, String> cookies = new HashMap<>();
        // getCookies can return null when the request has no cookies, which gives an empty map
        // here.
        Cookie[] cookieArray = request.getCookies();
        if (cookieArray != null) {
            // With duplicate cookie names the later cookie in the array overwrites the earlier
            // value.
            Arrays.stream(cookieArray).forEach(cookie -> cookies.put(cookie.getName(), cookie.getValue()));
        }
        return ImmutableMap.copyOf(cookies);
    }

    private TreeResult processTree(Realm realm, List<Callback> callbacks, AuthTree tree,
                                   ExternalRequestContext request, TreeState treeState, boolean resumedFromSuspend)
            throws RestAuthException {
        try {
            // Engine failures other than NodeProcessException are not caught here and pass to the
            // caller unchanged.
            return engine.process(realm, tree, treeState, callbacks, resumedFromSuspend, request);
        } catch (NodeProcessException e) {
            ResourceBundle bundle = request.locales.getBundleInPreferredLocale(BUNDLE, getClass().getClassLoader());
            // The localised "authenticationFailed" text is put into shared state before throwing,
            // so the failure exception carries it in the tree state it wraps.
            treeState.sharedState.put("errorMessage", bundle.getString("authenticationFailed"));
            logger.error("Exception in processing the tree", e);
            throw FailureProcessTreeResult.authFailureException(treeState, null, e);
        }
    }

    private TreeState getTreeState(Realm realm, Session authSession, Integer targetAuthLevel) {
        try {
            if (authSession.getProperty(TREE_STATE_PROPERTY_NAME) != null) {
                // The stored property is JSON text, parsed and rebuilt into a TreeState.
                return TreeState.fromJson(json(Json.readJson(authSession.getProperty(TREE_STATE_PROPERTY_NAME))));
            }
        } catch (SessionException | IOException e) {
            // Read or parse errors are logged and then fall through to a fresh initial state, so
            // progress from earlier rounds is dropped rather than failing the request.
            logger.error("Cannot read tree state", e);
        }
        return TreeState.createInitial(realm, targetAuthLevel);
    }

    private Session constructAuthSession(String sessionId, Realm realm) throws RestAuthException {

        String methodName = AuthTrees.class.getSimpleName() + ".constructAuthSession";

        try {
            // A non-empty id means a later round of the same login; its existing authentication
            // session is fetched rather than a new one being created.
            if (sessionId != null && !sessionId.isEmpty()) {
                return sessionServiceProvider.get().getSession(new SessionID(sessionId));
            }

            final SessionBuilder builder = sessionServiceProvider.get().getSessionBuilder(
                    DelegatedAuthenticationOperations.SESSION_CATEGORY, realm.asDN());

            // The same configured value is used for both session lifetime and idle timeout, e.g. a
            // configured 5 gives both limits 5.
            int authenticationMaxDuration = getAuthenticationMaxDuration(realm.asPath());

            logger.debug("{} - with maximum duration {}", methodName, authenticationMaxDuration);

            builder.setMaxSessionTime(authenticationMaxDuration);
            builder.setMaxIdleTime(authenticationMaxDuration);

            // The storage category comes from realm configuration, falling back to CTS when none
            // is set.
            return builder.withSessionCategory(getAuthenticationSessionCategory(realm.asPath())).build();

        } catch (SessionException e) {
            // Lookup and creation errors alike surface as a 500.
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Failed to create session", e);
        }
    }

    private int getAuthenticationMaxDuration(String realmPath) {
        // Read afresh from realm configuration on each call. It is also passed into
        // TreeResultContext, so processors see the same limit as new sessions.
        return configHandler.getConfig(realmPath, AuthServiceConfig.Builder.class).getMaxDurationInMinutes();
    }

    private SessionCategory getAuthenticationSessionCategory(String realmPath) {
        // An unset category is not an error: a warning is logged and the CTS session category is
        // used.
        return configHandler.getConfig(realmPath, AuthServiceConfig.Builder.class)
                .getCategory().orElseGet(() -> {
                    logger.warn("Unable to determine session storage type, defaulting to CTS");
                    return SessionConstants.CTS_SESSION_CATEGORY;
                });
    }

    private boolean whitelistingEnabled(String realmPath) {
        // Per-realm switch that decides whether evaluateTreeAndProcessResult enforces the
        // whitelist check.
        return configHandler.getConfig(realmPath, AuthServiceConfig.Builder.class).isWhitelistingEnabled();
    }

    private ExternalRequestContext getExternalRequestContext(LoginConfiguration loginConfiguration) {
        HttpServletRequest request = loginConfiguration.getHttpRequest();

        String ssoTokenId = loginConfiguration.getSSOTokenId();
        ListMultimap<String, String> headers = getHttpHeaders(request);
        Map<String, String> cookies = getCookies(request);
        // Locales come from the request in its preference order; processTree later uses them to
        // pick the error message bundle.
        PreferredLocales locales = new PreferredLocales(Collections.list(request.getLocales()));

        String serverUrl = getServerUrl(loginConfiguration);
        // The servlet request and response are passed on too, so nodes can reach them beyond the
        // extracted headers, cookies and parameters.
        return new ExternalRequestContext.Builder()
                .headers(headers)
                .cookies(cookies)
                .locales(locales)
                .clientIp(ClientUtils.getClientIPAddress(request))
                .hostName(request.getServerName())
                .ssoTokenId(ssoTokenId)
                .parameters(loginConfiguration.getHttpRequest().getParameterMap())
                .serverUrl(serverUrl)
                .servletRequest(request)
                .servletResponse(loginConfiguration.getHttpResponse())
                .build();
    }

    private String getServerUrl(LoginConfiguration loginConfiguration) {
        // The root URL comes from the base URL provider configured for the login configuration's
        // realm, applied to the current request.
        return baseURLProviderFactory.get(loginConfiguration.getRealm().asPath())
                .getRootURL(loginConfiguration.getHttpRequest());
    }

    /**
     * A reference to an authentication tree.
     */
    public static final class Tree {

        /**
         * Realm and tree name together identify the tree. Instances are created by getTree only
         * after the service confirms the tree exists.
         */
        public final Realm realm;
        public final String treeId;

        @VisibleForTesting
        Tree(Realm realm, String treeId) {
            this.realm = realm;
            this.treeId = treeId;
        }
    }
}
