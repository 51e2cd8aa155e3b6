/* Stand-in for the server's collection helpers: small set building and null-safe checks. */
package org.braledex.openam.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        Set<T> set = new LinkedHashSet<>();
        if (values != null) {
            Collections.addAll(set, values);
        }
        return set;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> T getFirstItem(Collection<T> collection) {
        return isEmpty(collection) ? null : collection.iterator().next();
    }
}
