/* Stand-in for the server's transaction exception: a transaction is unknown or in the wrong state. */
package org.braledex.openam.transactions.core.exceptions;

public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }
}
