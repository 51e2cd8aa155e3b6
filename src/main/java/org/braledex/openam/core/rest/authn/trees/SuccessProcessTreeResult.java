/*
 * Turns a successful authentication tree outcome into the HTTP response sent to the client.
 * process first handles re-authentication: when the request carries an existing SSO token, the
 * newly authenticated identity must match that session's owner, unless the old session may be
 * upgraded from anonymous. If a transaction is in progress, it is approved and returned before any
 * lockout check or session work. Otherwise lockout is checked, and then either a no-session reply
 * is built or a session is created or upgraded, the authentication session is logged out, any
 * token restriction is applied and session hooks are run. Each success path ends by auditing the
 * login and updating monitoring counters.
 */
package org.braledex.openam.core.rest.authn.trees;

import com.google.inject.Provider;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.TokenRestriction;
import com.iplanet.dpro.session.TokenRestrictionFactory;
import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.authentication.service.AMAccountLockout;
import com.sun.identity.authentication.service.AuthenticationMonitor;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openam.audit.context.AuditRequestContext;
import org.braledex.openam.auth.audit.AuthenticationTreeEventAuditor;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.TreeHook;
import org.braledex.openam.auth.node.api.TreeHookException;
import org.braledex.openam.auth.nodes.framework.SessionHookFactory;
import org.braledex.openam.auth.trees.engine.NodeFactory;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.braledex.openam.auth.trees.engine.TreeState;
import org.braledex.openam.authentication.SessionUpgradeVerifier;
import org.braledex.openam.core.CoreServicesWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.core.rest.authn.trees.session.NewSessionCreator;
import org.braledex.openam.core.rest.authn.trees.session.SessionCreationStrategy;
import org.braledex.openam.core.rest.authn.trees.session.SessionUpgrader;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.session.Session;
import org.braledex.openam.utils.ClientUtils;
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from its injected collaborators, so one instance can serve many requests.
 */
public class SuccessProcessTreeResult implements ProcessTreeResult {

    private static final Logger logger = LoggerFactory.getLogger(SuccessProcessTreeResult.class);

    private final SessionUpgrader sessionUpgrader;
    private final NewSessionCreator newSessionCreator;
    /**
     * Resolved on each use, both to log out the authentication session and to obtain restricted
     * token IDs.
     */
    private Provider<SessionService> sessionServiceProvider;
    private final SessionHookFactory sessionHookFactory;
    private final NodeFactory nodeFactory;
    /**
     * The auditor is fetched from the provider each time a success is audited, not once at
     * construction.
     */
    private final Provider<AuthenticationTreeEventAuditor> auditor;
    private final AuthenticationMonitor authenticationMonitor;
    private final IdentityUtils identityUtils;
    private final SessionUpgradeVerifier sessionUpgradeVerifier;
    private final CoreServicesWrapper coreServicesWrapper;
    private final AMAccountLockout.Factory amAccountLockoutFactory;
    private final RealmHelper realmHelper;

    /**
     * Constructs an instance of {@code SuccessProcessTreeResult}.
     */
    @Inject
    public SuccessProcessTreeResult(SessionUpgrader sessionUpgrader,
                                    NewSessionCreator newSessionCreator,
                                    Provider<SessionService> sessionServiceProvider,
                                    SessionHookFactory sessionHookFactory,
                                    NodeFactory nodeFactory,
                                    Provider<AuthenticationTreeEventAuditor> auditor,
                                    AuthenticationMonitor authenticationMonitor,
                                    IdentityUtils identityUtils,
                                    SessionUpgradeVerifier sessionUpgradeVerifier,
                                    CoreServicesWrapper coreServicesWrapper,
                                    AMAccountLockout.Factory amAccountLockoutFactory,
                                    RealmHelper realmHelper) {
        this.sessionUpgrader = sessionUpgrader;
        this.newSessionCreator = newSessionCreator;
        this.sessionServiceProvider = sessionServiceProvider;
        this.sessionHookFactory = sessionHookFactory;
        this.nodeFactory = nodeFactory;
        this.auditor = auditor;
        this.authenticationMonitor = authenticationMonitor;
        this.identityUtils = identityUtils;
        this.sessionUpgradeVerifier = sessionUpgradeVerifier;
        this.coreServicesWrapper = coreServicesWrapper;
        this.amAccountLockoutFactory = amAccountLockoutFactory;
        this.realmHelper = realmHelper;
    }

    /**
     * The order of steps matters. The principal check comes before anything is written to the
     * request. Lockout is checked before a session exists, so a locked account never receives one.
     * The audit context ID is read before the authentication session is logged out.
     */
    @Override
    public Response process(TreeResult result, TreeResultContext treeResultContext) throws RestAuthException {

        // The username is used only for the account lockout checks and the lockout reset.
        String username = result.treeState.sharedState.get("username").asString();

        // Reauth
        String universalIdentifier = treeResultContext.identity.getUniversalId();
        // A non-empty SSO token ID means the caller already holds a session, so this login is a
        // re-authentication or an upgrade of that session.
        if (!StringUtils.isEmpty(treeResultContext.loginConfiguration.getSSOTokenId())) {
            //check if the old principal and new principal match
            try {
                // A SessionException raised here or in the principal comparison is caught below
                // and reported as an authentication failure.
                Session oldSession = coreServicesWrapper.getUnderlyingSession(
                        treeResultContext.loginConfiguration.getSSOTokenId());
                // The comparison is by universal ID, ignoring case. A missing old session counts
                // as a mismatch.
                if (!isAuthenticatingPrincipalSameAsOldSessionPrincipal(universalIdentifier, treeResultContext)) {
                    // For a transaction, a principal mismatch denies the transaction and returns
                    // its response instead of failing the login.
                    if (treeResultContext.transaction != null) {
                        return ResponseFactory.createResponse(treeResultContext.transactionHelper.transactionFailure(
                                treeResultContext.transaction,
                                treeResultContext.loginConfiguration,
                                treeResultContext.realm,
                                treeResultContext.successUrl));
                    } else {
                        // If the old session is anonymous, it may be upgraded to any identity.
                        if (!sessionUpgradeVerifier.isAnonymousUpgrading(oldSession, result.treeState.sessionProperties,
                                treeResultContext.realm.asPath())) {
                            logger.info("old principal and new principal doesn't match.");
                            // The failure exception is built from the tree state, so the client
                            // receives the tree's failure handling.
                            throw FailureProcessTreeResult.authFailureException(result.treeState,
                                    treeResultContext, null);
                        }
                    }
                }
            } catch (SessionException se) {
                throw FailureProcessTreeResult.authFailureException(result.treeState, treeResultContext, se);
            }
        }

        // The principal ID and auth level are stored as request attributes so later request
        // processing can read them without the tree state.
        HttpServletRequest servletRequest = treeResultContext.loginConfiguration.getHttpRequest();
        servletRequest.setAttribute("org.braledex.openam.auth.principalUid", universalIdentifier);
        // When the tree never set authLevel, level 0 is recorded.
        Integer level = result.treeState.sharedState.get("authLevel").defaultTo(0).asInteger();
        servletRequest.setAttribute("org.braledex.openam.auth.authLevel", level);

        // In a transaction the existing session is kept. The reply carries the old token ID, and
        // no lockout check, session creation or session hook takes place.
        if (treeResultContext.transaction != null) {
            auditLoginSuccess(result, treeResultContext, universalIdentifier);
            updateMetrics(universalIdentifier);
            return ResponseFactory.createResponse(treeResultContext.transactionHelper.transactionSuccess(
                    treeResultContext.transaction,
                    treeResultContext.loginConfiguration,
                    treeResultContext.realm,
                    treeResultContext.successUrl));
        }

        // If the account is locked, this throws, so the login ends as a failure with the lockout
        // warning.
        accountLockoutChecks(username, treeResultContext, result);

        final Response response;
        // A no-session login still logs out the authentication session, so no server-side state is
        // left behind. The reply carries no token.
        if (treeResultContext.loginConfiguration.isNoSession()) {
            logOutOfAuthSession(treeResultContext);
            JsonValue responseBody =
                    AuthTrees.getSuccessAuthResponseWithNoSession(treeResultContext.successUrl,
                            treeResultContext.realm.asPath());
            response = ResponseFactory.createResponse(responseBody);
        } else {
            // Null values are filtered out because Collectors.toMap throws a NullPointerException
            // on a null value.
            Map<String, String> propertiesToSet = (Map) result.treeState
                    .sessionProperties
                    .entrySet()
                    .stream()
                    .filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            Optional<String> sessionSuccessUrl = getSessionSuccessUrl(result.treeState, treeResultContext.realm);
            // This must be read now, because the authentication session holding it is logged out a
            // few lines below.
            String auditContextId = getAuditContextId(treeResultContext.authSession);
            // The strategy upgrades the caller's current session when an SSO token ID is present;
            // otherwise it creates a new session.
            Session session = getSessionCreationStrategy(treeResultContext.loginConfiguration)
                    .create(treeResultContext.loginConfiguration, treeResultContext.realm, treeResultContext.authTree,
                            treeResultContext.identity, result.treeState.sharedState, sessionSuccessUrl,
                            auditContextId, propertiesToSet, result.treeState.webhooks);
            // Logout failures are only logged, so a session that was already created is still
            // returned.
            logOutOfAuthSession(treeResultContext);

            // The token ID in the reply may be a restricted token derived from the session, not
            // the session's own ID.
            String sessionId = applyTokenRestriction(result, session);
            JsonValue responseBody = AuthTrees.getSuccessAuthResponse(sessionId, treeResultContext.successUrl,
                    treeResultContext.realm.asPath());
            response = ResponseFactory.createResponse(responseBody);

            Request request = treeResultContext.loginConfiguration.getRequest();

            // Hooks run after the response object exists, so each hook receives the session, the
            // request and the response it may change.
            List<JsonValue> sessionHooks = result.treeState.sessionHooks;
            for (JsonValue sessionHook : sessionHooks) {
                String sessionHookClass = sessionHook.get("sessionHookClass").asString();
                // Every hook entry must carry sessionHookClass, nodeId and nodeType. A nodeId that
                // is not UUID text makes UUID.fromString throw IllegalArgumentException.
                UUID configNodeId = UUID.fromString(sessionHook.get("nodeId").asString());
                String nodeType = sessionHook.get("nodeType").asString();
                try {
                    // The hook is configured with the configuration of the node, in this realm,
                    // that registered it.
                    Object configClass = nodeFactory.getConfigForNode(nodeType,
                            treeResultContext.realm, configNodeId);
                    TreeHook treeHookInstance = sessionHookFactory.createSessionHook(sessionHookClass, session,
                            request, response, configClass);
                    treeHookInstance.accept();
                } catch (NodeProcessException | TreeHookException e) {
                    // A hook failure leaves this method unchecked, so the audit and metrics calls
                    // below are not reached.
                    throw new RuntimeException(e);
                }
            }
        }
        // Audit and metrics come after the hooks, so they record only logins whose hooks all
        // finished.
        auditLoginSuccess(result, treeResultContext, universalIdentifier);
        updateMetrics(universalIdentifier);
        return response;
    }

    /**
     * Precedence: the successURL session property first, then successUrl in shared state, then the
     * realm's configured success URL. Note the different key casing of the first two. If the realm
     * has no success URL, the result is Optional.of("") rather than an empty Optional.
     */
    private Optional<String> getSessionSuccessUrl(TreeState treeState, Realm realm) throws RestAuthException {
        Optional<String> sessionSuccessUrl;
        if (treeState.sessionProperties.get("successURL") != null) {
            sessionSuccessUrl = Optional.ofNullable((String) treeState.sessionProperties.get("successURL"));
        } else if (treeState.sharedState.isDefined("successUrl")) {
            sessionSuccessUrl = Optional.ofNullable(treeState.sharedState.get("successUrl").asString());
        } else {
            sessionSuccessUrl = Optional.ofNullable(realmHelper.getSuccessUrl(realm).orElse(""));
        }
        return sessionSuccessUrl;
    }

    /**
     * A locked account stores the locked-user warning, localised to the request's locale, as
     * errorMessage in shared state before failing. On an unlocked account, a successful login
     * resets the failure count when lockout is enabled.
     */
    private void accountLockoutChecks(String username, TreeResultContext treeResultContext, TreeResult result)
            throws RestAuthException {
        AMAccountLockout amAccountLockout = amAccountLockoutFactory.create(treeResultContext.realm);
        if (amAccountLockout.isAccountLocked(username)) {
            String lockoutWarning = amAccountLockout
                    .getLockedUserWarning(username, treeResultContext.loginConfiguration.getHttpRequest().getLocale());
            result.treeState.sharedState.put("errorMessage", lockoutWarning);
            throw FailureProcessTreeResult.authFailureException(result.treeState, treeResultContext,
                    null);
        }

        // If login failure lockout is enabled, reset it
        if (amAccountLockout.isLockoutEnabled()) {
            amAccountLockout.resetPasswdLockout(username, true);
        }
    }

    /**
     * Returns true only when both IDs are present and equal ignoring case. For example, a
     * universal ID "id=Demo" matches a session UUID "id=demo".
     */
    private boolean isAuthenticatingPrincipalSameAsOldSessionPrincipal(String universalId,
                                                                       TreeResultContext treeResultContext)
            throws SessionException {
        Session session =
                coreServicesWrapper.getUnderlyingSession(treeResultContext.loginConfiguration.getSSOTokenId());
        if (session == null) {
            return false;
        }
        return (universalId != null && universalId.equalsIgnoreCase(session.getUUID()));
    }

    /**
     * Logout failures are swallowed after logging, so callers can always go on to build their
     * response.
     */
    private void logOutOfAuthSession(TreeResultContext treeResultContext) {
        try {
            sessionServiceProvider.get().logout(treeResultContext.authSession);
        } catch (SessionException e) {
            logger.info("Failed to log out authentication session", e);
        }
    }

    private SessionCreationStrategy getSessionCreationStrategy(LoginConfiguration loginConfiguration) {
        return StringUtils.isEmpty(loginConfiguration.getSSOTokenId()) ? newSessionCreator : sessionUpgrader;
    }

    /**
     * The value is read from the AMCtxId property of the authentication session. A read failure
     * becomes a 500 RestAuthException.
     */
    private String getAuditContextId(Session authSession) throws RestAuthException {
        try {
            return authSession.getProperty("AMCtxId");
        } catch (SessionException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(),
                    "Failed to get audit ID from authentication session");
        }
    }

    /**
     * The user ID is placed in the audit request context before the auditor runs, so the audit
     * event can be tied to the authenticated user.
     */
    private void auditLoginSuccess(TreeResult result, TreeResultContext treeResultContext, String universalIdentifier) {
        AuditRequestContext.getAuditRequestContext().putProperty("userId", universalIdentifier);
        String clientIp = ClientUtils.getClientIPAddress(treeResultContext.loginConfiguration.getHttpRequest());
        auditor.get().auditLoginSuccess(result, treeResultContext.authTree, clientIp);
    }

    /**
     * Increments both the overall success count and the per-UUID success count for the identity.
     */
    private void updateMetrics(String universalIdentifier) {
        authenticationMonitor.authenticationSuccess();
        authenticationMonitor.authenticationSuccessUniqueUuid(universalIdentifier);
    }

    /**
     * Without a tokenRestriction entry in shared state, the session's own ID is returned.
     * Otherwise the entry is unmarshalled and exchanged for a restricted token ID. Any exception
     * on that path is logged and becomes a 500 RestAuthException.
     */
    private String applyTokenRestriction(TreeResult result, Session session)
            throws RestAuthException {

        String masterSessionId = session.getID().toString();

        if (!result.treeState.sharedState.isDefined("tokenRestriction")) {
            return masterSessionId;
        }

        try {
            TokenRestriction restriction =
                    TokenRestrictionFactory.unmarshal(result.treeState.sharedState.get("tokenRestriction").asString());

            return sessionServiceProvider.get().getRestrictedTokenId(masterSessionId, restriction);
        } catch (Exception e) {
            String errorMessage = "failed to apply token restriction";
            logger.error(errorMessage, e);
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), errorMessage);
        }
    }

}
