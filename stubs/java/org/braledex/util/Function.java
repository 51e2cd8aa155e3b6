/* Stand-in for the utility library's function that may throw a checked exception. */
package org.braledex.util;

@FunctionalInterface
public interface Function<VIN, VOUT, E extends Exception> {
    VOUT apply(VIN value) throws E;
}
