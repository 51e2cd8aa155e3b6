/* Stand-in for the promise library's callback for a promise's result. */
package org.braledex.util.promise;

@FunctionalInterface
public interface ResultHandler<V> {
    void handleResult(V result);
}
