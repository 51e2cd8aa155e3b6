/* Stand-in for the utility library's supplier that may throw a checked exception. */
package org.braledex.util;

@FunctionalInterface
public interface Supplier<T, E extends Exception> {
    T get() throws E;
}
