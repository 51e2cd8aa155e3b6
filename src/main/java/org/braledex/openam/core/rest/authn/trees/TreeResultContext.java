/*
 * Immutable, package-private bundle of the values that tree result handlers read for one login
 * request, such as the transaction, the identity, the authentication session, the login
 * configuration, the realm, the tree and the success and failure URLs. Every field is final and
 * read directly, without getters.
 */
package org.braledex.openam.core.rest.authn.trees;

import com.sun.identity.idm.AMIdentity;

import org.braledex.http.protocol.Response;
import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.session.Session;
import org.braledex.openam.transactions.core.Transaction;
import org.braledex.util.Supplier;

final class TreeResultContext {
    /**
     * Null when the login is not part of a transaction; the success handler branches on this.
     */
    final Transaction transaction;
    final TransactionHelper transactionHelper;
    final AMIdentity identity;
    final String authId;
    /**
     * The temporary authentication session; it supplies the audit context ID and is logged out
     * once a login finishes.
     */
    final Session authSession;
    final LoginConfiguration loginConfiguration;
    final Realm realm;
    final AuthTree authTree;
    /**
     * May be empty; transaction replies then fall back to the transaction's resource.
     */
    final String successUrl;
    final String failureUrl;
    final int maxDurationInMinutes;
    /**
     * A deferred step that produces a response when called and may throw RestAuthException.
     */
    final Supplier<Response, RestAuthException> evaluateTreeAndProcessResult;

    TreeResultContext(Transaction transaction,
                      TransactionHelper transactionHelper,
                      AMIdentity identity,
                      String authId,
                      Session authSession,
                      LoginConfiguration loginConfiguration,
                      Realm realm,
                      AuthTree authTree,
                      String successUrl,
                      String failureUrl,
                      int maxDurationInMinutes,
                      Supplier<Response, RestAuthException> evaluateTreeAndProcessResult) {
        this.transaction = transaction;
        this.transactionHelper = transactionHelper;
        this.identity = identity;
        this.authId = authId;
        this.authSession = authSession;
        this.loginConfiguration = loginConfiguration;
        this.realm = realm;
        this.authTree = authTree;
        this.successUrl = successUrl;
        this.failureUrl = failureUrl;
        this.maxDurationInMinutes = maxDurationInMinutes;
        this.evaluateTreeAndProcessResult = evaluateTreeAndProcessResult;
    }
}
