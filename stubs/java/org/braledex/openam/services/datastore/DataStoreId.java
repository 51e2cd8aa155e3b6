/* Stand-in for the server's data store identifier: the name of a globally configured data store. */
package org.braledex.openam.services.datastore;

import java.util.Objects;

public final class DataStoreId {
    private final String id;

    private DataStoreId(String id) {
        this.id = id;
    }

    public static DataStoreId of(String id) {
        return id == null ? null : new DataStoreId(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataStoreId && ((DataStoreId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
