/* Stand-in for the server's deferred configuration holder: gives a service once it is available. */
package org.braledex.openam.utils;

public interface Config<T> {

    T get();
}
