/*
 * Handles a failed authentication tree outcome in one of two ways. When the context carries a
 * transaction, it audits the failure, counts it in the monitor and returns the transaction
 * helper's failure result as a 200 response. Otherwise it applies account lockout rules, logs out
 * the authentication session, audits and counts the failure, and then always throws an
 * unauthorized exception. The lockout checks run before that exception is built because they may
 * write the "errorMessage" that authFailureException reads back from the shared state.
 */
package org.braledex.openam.core.rest.authn.trees;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.authentication.service.AMAccountLockout;
import com.sun.identity.authentication.service.AuthenticationMonitor;

import java.net.HttpURLConnection;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.braledex.http.protocol.Response;
import org.braledex.openam.auth.audit.AuthenticationTreeEventAuditor;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.braledex.openam.auth.trees.engine.TreeState;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.utils.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs out the user and creates an unauthenticated response
 */
public class FailureProcessTreeResult implements ProcessTreeResult {

    private static final Logger logger = LoggerFactory.getLogger(FailureProcessTreeResult.class);

    private final Provider<SessionService> sessionServiceProvider;
    private final Provider<AuthenticationTreeEventAuditor> authenticationTreeEventAuditor;
    private final AuthenticationMonitor authenticationMonitor;
    private final AMAccountLockout.Factory amAccountLockoutFactory;

    @Inject
    public FailureProcessTreeResult(Provider<SessionService> sessionServiceProvider,
            Provider<AuthenticationTreeEventAuditor> authenticationTreeEventAuditor,
            AuthenticationMonitor authenticationMonitor,
            AMAccountLockout.Factory amAccountLockoutFactory) {
        this.sessionServiceProvider = sessionServiceProvider;
        this.authenticationTreeEventAuditor = authenticationTreeEventAuditor;
        this.authenticationMonitor = authenticationMonitor;
        this.amAccountLockoutFactory = amAccountLockoutFactory;
    }

    @Override
    public Response process(TreeResult result, TreeResultContext treeResultContext) throws RestAuthException {
        // The username is read up front but is used only by the lockout checks on the
        // non-transaction path.
        final String username = result.treeState.sharedState.get("username").asString();

        // In the transaction branch there is no lockout check and no session logout, and the
        // method returns normally instead of throwing.
        if (treeResultContext.transaction != null) {
            auditLoginFailure(result, treeResultContext);
            updateMetrics();
            // Failed in an existing transaction
            return ResponseFactory.createResponse(treeResultContext.transactionHelper.transactionFailure(
                    treeResultContext.transaction, treeResultContext.loginConfiguration, treeResultContext.realm,
                    treeResultContext.failureUrl));
        }
        // This must run before authFailureException so that any lockout warning it stores becomes
        // the error message sent back to the client.
        accountLockoutChecks(treeResultContext, username, result);

        try {
            // Terminate the authentication session
            sessionServiceProvider.get().logout(treeResultContext.authSession);
            // Auditing and the metric update happen only after logout succeeds; if logout throws,
            // the failure is neither audited nor counted.
            auditLoginFailure(result, treeResultContext);
            updateMetrics();
        } catch (SessionException e) {
            logger.info("Failed to log out authentication session", e);
            // The session exception becomes the cause of the unauthorized exception, so callers
            // see the same exception type however the logout ends.
            throw authFailureException(result.treeState, treeResultContext, e);
        }

        // Authentication failed
        throw authFailureException(result.treeState, treeResultContext, null);
    }

    private void accountLockoutChecks(TreeResultContext treeResultContext, String username, TreeResult result) {
        AMAccountLockout amAccountLockout = amAccountLockoutFactory.create(treeResultContext.realm);
        String lockoutWarning;
        // With lockout enabled, the failed attempt is first recorded for the username, and then
        // the warning text for that user is fetched in the request's locale.
        if (amAccountLockout.isLockoutEnabled()) {
            amAccountLockout.invalidPasswd(username);
            lockoutWarning = amAccountLockout.getWarnUserWarning(username,
                    treeResultContext.loginConfiguration.getHttpRequest().getLocale());
        } else {
            // With lockout disabled, no attempt is recorded and only the locked-user warning is
            // looked up.
            lockoutWarning = amAccountLockout.getLockedUserWarning(username,
                    treeResultContext.loginConfiguration.getHttpRequest().getLocale());
        }
        // A null warning leaves any existing "errorMessage" in the shared state untouched.
        if (lockoutWarning != null) {
            result.treeState.sharedState.put("errorMessage", lockoutWarning);
        }
    }

    private void auditLoginFailure(TreeResult result, TreeResultContext treeResultContext) {
        String clientIp =
                ClientUtils.getClientIPAddress(treeResultContext.loginConfiguration.getHttpRequest());
        authenticationTreeEventAuditor.get().auditLoginFailure(result, treeResultContext.authTree, clientIp);
    }

    private void updateMetrics() {
        authenticationMonitor.authenticationFailure();
    }

    /**
     * Constructs a <code>RestAuthException</code> for the failure case. The exception will include
     * the context information and any error message added to the tree state's shared state.
     *
     * @param treeState The state of the tree at the end of the authentication, including any message.
     * @param context contextual information from the point the authentication started.
     * @param cause any exception associated with the failure.
     * @return A <code>RestAuthException</code> with the details of this failure.
     */
    public static RestAuthException authFailureException(TreeState treeState, TreeResultContext context, Throwable cause) {
        // Must support a null tree state
        String errorMessage = Optional.ofNullable(treeState)
                .map(state -> treeState.sharedState.get("errorMessage").asString())
                .orElse("Login failure");
        // Every failure uses status 401. The message falls back to "Login failure" when the tree
        // state is null, and also when the stored message maps to null, because Optional.map then
        // yields an empty Optional.
        RestAuthException e = new RestAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, errorMessage);
        // The failure URL is attached only when it is non-blank, so null, empty and
        // whitespace-only URLs are dropped.
        if (context != null && StringUtils.isNotBlank(context.failureUrl)) {
            e.setFailureUrl(context.failureUrl);
        }
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
