/*
 * Stand-in for the server's composite advices: an authIndexValue of authIndexType=composite_advice, read here as the
 * id of a transaction of the TransactionService stand-in (transactional authentication).
 */
package com.sun.identity.authentication.service;

import org.braledex.openam.transactions.core.Transaction;
import org.braledex.openam.transactions.core.TransactionService;

public final class CompositeAdvices {

    private final String indexValue;
    private final Transaction transaction;

    public CompositeAdvices(String indexValue, TransactionService transactionService) {
        this.indexValue = indexValue;
        this.transaction = indexValue == null ? null : transactionService.get(indexValue.trim());
    }

    public boolean isTransactional() {
        return indexValue != null && !indexValue.trim().isEmpty();
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
