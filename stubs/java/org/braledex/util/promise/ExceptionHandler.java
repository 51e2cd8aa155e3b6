/* Stand-in for the promise library's callback for a promise's failure. */
package org.braledex.util.promise;

@FunctionalInterface
public interface ExceptionHandler<E> {
    void handleException(E exception);
}
