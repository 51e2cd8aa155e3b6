/* Stand-in for the server's transaction of transactional authorization: who must authenticate for what resource. */
package org.braledex.openam.transactions.core;

public final class Transaction {

    private final String id;
    private final String subject;
    private final String resource;
    private volatile TransactionState state = TransactionState.CREATED;

    public Transaction(String id, String subject, String resource) {
        this.id = id;
        this.subject = subject;
        this.resource = resource;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getResource() {
        return resource;
    }

    public TransactionState getState() {
        return state;
    }

    void setState(TransactionState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "Transaction " + id + " (" + state + ") of " + subject + " for " + resource;
    }
}
