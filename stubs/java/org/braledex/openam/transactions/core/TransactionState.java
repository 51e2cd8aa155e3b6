/* Stand-in for the server's transaction states of transactional authorization. */
package org.braledex.openam.transactions.core;

public enum TransactionState {
    CREATED,
    IN_PROGRESS,
    APPROVED,
    DENIED
}
