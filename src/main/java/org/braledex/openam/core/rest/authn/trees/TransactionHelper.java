/*
 * Wraps the transaction service for tree-based login: it starts, approves and denies transactions
 * and turns the outcome into a JSON reply. Success and failure replies share one shape: the
 * caller's existing SSO token ID, a success URL and the realm path. Service errors become HTTP 500
 * RestAuthExceptions.
 */
package org.braledex.openam.core.rest.authn.trees;

import com.sun.identity.shared.configuration.SystemPropertiesManager;

import java.net.HttpURLConnection;

import javax.inject.Inject;

import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.transactions.core.Transaction;
import org.braledex.openam.transactions.core.TransactionService;
import org.braledex.openam.transactions.core.TransactionState;
import org.braledex.openam.transactions.core.exceptions.TransactionException;
import org.braledex.openam.utils.StringUtils;
import org.braledex.util.Reject;

class TransactionHelper {

    private final TransactionService transactionService;

    @Inject
    TransactionHelper(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    /**
     * The transaction is always denied first. Then, if the system property is true, an HTTP 401
     * carrying the failure URL is thrown. If the property is false, which is its default, the
     * reply has the same shape as on success, so the denial is visible only through the
     * transaction's state.
     */
    JsonValue transactionFailure(Transaction transaction, LoginConfiguration loginConfiguration,
            Realm realm, String url)
            throws RestAuthException {
        try {
            transactionService.denyTransaction(transaction.getId());
        } catch (TransactionException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Unable to deny transaction", e);
        }
        boolean shouldReturnErrorOnTransactionAuthFailure = SystemPropertiesManager.getAsBoolean(
                "org.braledex.openam.auth.transactionauth.returnErrorOnAuthFailure", false
        );
        if (shouldReturnErrorOnTransactionAuthFailure) {
            RestAuthException e = new RestAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "Login failure");
            e.setFailureUrl(url);
            throw e;
        }
        return transactionResponse(transaction, loginConfiguration.getSSOTokenId(), realm, url);
    }

    /**
     * Approval must succeed before any reply is built; otherwise an HTTP 500 is thrown.
     */
    JsonValue transactionSuccess(Transaction transaction, LoginConfiguration loginConfiguration,
            Realm realm, String url)
            throws RestAuthException {
        try {
            transactionService.approveTransaction(transaction.getId());
        } catch (TransactionException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Unable to approve transaction", e);
        }
        return transactionResponse(transaction, loginConfiguration.getSSOTokenId(), realm, url);
    }

    /**
     * An empty or null success URL falls back to the transaction's resource. For example, "" with
     * a resource of /app gives a successUrl of /app.
     */
    private JsonValue transactionResponse(Transaction transaction, String oldSessionId, Realm realm, String successUrl) {
        return JsonValue.json(JsonValue.object(
                JsonValue.field("tokenId", oldSessionId),
                JsonValue.field("successUrl", StringUtils.isNotEmpty(successUrl) ?  successUrl : transaction.getResource()),
                JsonValue.field("realm", realm.asPath())));
    }

    /**
     * A null transaction is rejected before the service is called.
     */
    void startTransaction(Transaction transaction) throws RestAuthException {
        Reject.ifNull(transaction, "Transaction must not be null.");
        try {
            transactionService.startTransaction(transaction);
        } catch (TransactionException e) {
            throw new RestAuthException(Status.INTERNAL_SERVER_ERROR.getCode(), "Failed to start transaction", e);
        }
    }

    /**
     * True only on a request with no auth ID yet and a transaction still in CREATED state. A later
     * request carrying an auth ID never counts as starting.
     */
    boolean isTransactionStarting(String authId, Transaction transaction) {
        return authId == null && transaction != null && transaction.getState() == TransactionState.CREATED;
    }
}
