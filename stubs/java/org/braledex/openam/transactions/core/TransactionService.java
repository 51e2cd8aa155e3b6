/*
 * Stand-in for the server's transaction service: transactions held in memory, seeded from the seed section
 * "transactions" ([{id, realm, user, resource}]).
 */
package org.braledex.openam.transactions.core;

import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.braledex.json.JsonValue;
import org.braledex.openam.transactions.core.exceptions.TransactionException;
import org.braledex.stubs.Seed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TransactionService {

    private static final Logger logger = LoggerFactory.getLogger(TransactionService.class);
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private volatile boolean seeded;

    public Transaction get(String id) {
        seed();
        return id == null ? null : transactions.get(id);
    }

    public void startTransaction(Transaction transaction) throws TransactionException {
        move(transaction.getId(), TransactionState.CREATED, TransactionState.IN_PROGRESS);
    }

    public void approveTransaction(String id) throws TransactionException {
        move(id, TransactionState.IN_PROGRESS, TransactionState.APPROVED);
    }

    public void denyTransaction(String id) throws TransactionException {
        Transaction transaction = require(id);
        synchronized (transaction) {
            if (transaction.getState() == TransactionState.APPROVED) {
                throw new TransactionException("Transaction already approved: " + id);
            }
            transaction.setState(TransactionState.DENIED);
        }
    }

    private void move(String id, TransactionState from, TransactionState to) throws TransactionException {
        Transaction transaction = require(id);
        synchronized (transaction) {
            if (transaction.getState() != from) {
                throw new TransactionException("Transaction " + id + " is " + transaction.getState());
            }
            transaction.setState(to);
        }
    }

    private Transaction require(String id) throws TransactionException {
        Transaction transaction = get(id);
        if (transaction == null) {
            throw new TransactionException("Unknown transaction: " + id);
        }
        return transaction;
    }

    private void seed() {
        if (seeded) {
            return;
        }
        synchronized (this) {
            if (seeded) {
                return;
            }
            seeded = true;
            try {
                for (JsonValue t : Seed.data().get("transactions")) {
                    String realm = t.get("realm").defaultTo("/").asString();
                    String subject = new AMIdentity(SSOTokenManager.getInstance().getAdminToken(),
                            t.get("user").asString(), IdType.USER, realm).getUniversalId();
                    Transaction transaction = new Transaction(t.get("id").asString(), subject,
                            t.get("resource").asString());
                    transactions.put(transaction.getId(), transaction);
                }
            } catch (Exception e) {
                logger.warn("Cannot read the seeded transactions", e);
            }
        }
    }
}
