/* Stand-in for the JSON library's ready-made conversions for JsonValue.as(...). */
package org.braledex.json;

import java.util.Set;

import org.braledex.util.Function;

public final class JsonValueFunctions {
    private JsonValueFunctions() {
    }

    public static <T> Function<JsonValue, Set<T>, JsonValueException> setOf(Class<T> type) {
        return value -> value.asSet(type);
    }
}
