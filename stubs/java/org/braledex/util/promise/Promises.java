/* Stand-in for the promise library's factory of promises; all promises here are completed on creation. */
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.braledex.util.Function;

/**
 * Builds promises that are already complete: checked exceptions from callables and chained
 * functions become failed promises, while runtime exceptions reach the caller at once. when
 * gathers results in list order and returns the first failure without reading later promises;
 * result and exception handlers run synchronously and return the same promise.
 */
public final class Promises {
    private Promises() {
    }

    public static <V, E extends Exception> Promise<V, E> newResultPromise(V result) {
        return new Completed<>(result, null);
    }

    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        return new Completed<>(null, exception);
    }

    @SuppressWarnings("unchecked")
    public static <V, E extends Exception> Promise<V, E> newPromise(Callable<? extends V> callable) {
        try {
            return newResultPromise(callable.call());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return newExceptionPromise((E) e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <V, E extends Exception> Promise<List<V>, E> when(
            List<? extends Promise<? extends V, ? extends E>> promises) {
        List<V> results = new ArrayList<>();
        for (Promise<? extends V, ? extends E> promise : promises) {
            try {
                results.add(promise.getOrThrow());
            } catch (Exception e) {
                return newExceptionPromise((E) e);
            }
        }
        return newResultPromise(results);
    }

    private static final class Completed<V, E extends Exception> implements Promise<V, E> {
        private final V result;
        private final E exception;

        Completed(V result, E exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isResult() {
            return exception == null;
        }

        @Override
        public V get() throws ExecutionException {
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }

        @Override
        public V getOrThrow() throws E {
            if (exception != null) {
                throw exception;
            }
            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, E> function) {
            if (exception != null) {
                return newExceptionPromise(exception);
            }
            try {
                return newResultPromise(function.apply(result));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                return newExceptionPromise((E) e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <VOUT> Promise<VOUT, E> thenAsync(AsyncFunction<? super V, VOUT, E> function) {
            if (exception != null) {
                return newExceptionPromise(exception);
            }
            try {
                return (Promise<VOUT, E>) function.apply(result);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                return newExceptionPromise((E) e);
            }
        }

        @Override
        public Promise<V, E> thenOnResult(ResultHandler<? super V> handler) {
            if (exception == null) {
                handler.handleResult(result);
            }
            return this;
        }

        @Override
        public Promise<V, E> thenOnException(ExceptionHandler<? super E> handler) {
            if (exception != null) {
                handler.handleException(exception);
            }
            return this;
        }
    }
}
