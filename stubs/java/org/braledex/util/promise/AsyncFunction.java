/* Stand-in for the promise library's function that returns a promise. */
package org.braledex.util.promise;

import org.braledex.util.Function;

@FunctionalInterface
public interface AsyncFunction<VIN, VOUT, E extends Exception>
        extends Function<VIN, Promise<? extends VOUT, ? extends E>, E> {
}
