/* Stand-in for the server's attribute-map helpers: first values of Map<String, Set<String>> attributes. */
package com.sun.identity.shared.datastruct;

import java.util.Map;
import java.util.Set;

public final class CollectionHelper {

    private CollectionHelper() {
    }

    public static String getMapAttr(Map<String, Set<String>> attributes, String name) {
        if (attributes == null) {
            return null;
        }
        Set<String> values = attributes.get(name);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    public static boolean getBooleanMapAttr(Map<String, Set<String>> attributes, String name, boolean defaultValue) {
        String value = getMapAttr(attributes, name);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
