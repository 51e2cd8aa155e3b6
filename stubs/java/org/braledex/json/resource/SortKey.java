/* Stand-in for the resource library's sort key of a query: a field and a direction. */
package org.braledex.json.resource;

import org.braledex.json.JsonPointer;

public final class SortKey {
    private final JsonPointer field;
    private final boolean ascending;

    private SortKey(JsonPointer field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    public static SortKey valueOf(String key) {
        if (key.startsWith("-")) {
            return new SortKey(new JsonPointer(key.substring(1)), false);
        }
        return new SortKey(new JsonPointer(key.startsWith("+") ? key.substring(1) : key), true);
    }

    public JsonPointer getField() {
        return field;
    }

    public boolean isAscendingOrder() {
        return ascending;
    }

    @Override
    public String toString() {
        return (ascending ? "" : "-") + field;
    }
}
