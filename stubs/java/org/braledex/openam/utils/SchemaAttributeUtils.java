/* Stand-in for the server's schema attribute helpers: strips the "[index]=" prefix of ordered list values. */
package org.braledex.openam.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchemaAttributeUtils {
    private static final Pattern INDEXED_VALUE = Pattern.compile("^\\[(\\d+)\\]=(.*)$", Pattern.DOTALL);

    private SchemaAttributeUtils() {
    }

    public static Set<String> stripAttributeNameFromValue(Set<String> values) {
        Map<Integer, String> indexed = new TreeMap<>();
        Set<String> plain = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                Matcher matcher = INDEXED_VALUE.matcher(value);
                if (matcher.matches()) {
                    indexed.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
                } else {
                    plain.add(value);
                }
            }
        }
        Set<String> result = new LinkedHashSet<>(indexed.values());
        result.addAll(plain);
        return result;
    }
}
