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
