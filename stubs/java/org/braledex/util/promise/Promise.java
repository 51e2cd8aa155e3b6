/*
 * Stand-in for the promise library's promise. In this stand-in every promise is already completed when it is
 * made (all work is synchronous), so chaining runs at once.
 */
package org.braledex.util.promise;

import java.util.concurrent.ExecutionException;

import org.braledex.util.Function;

public interface Promise<V, E extends Exception> {
    boolean isResult();

    V get() throws ExecutionException, InterruptedException;

    V getOrThrow() throws E;

    <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, E> function);

    <VOUT> Promise<VOUT, E> thenAsync(AsyncFunction<? super V, VOUT, E> function);

    Promise<V, E> thenOnResult(ResultHandler<? super V> handler);

    Promise<V, E> thenOnException(ExceptionHandler<? super E> handler);
}
