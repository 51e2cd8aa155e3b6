/* Stand-in for the server's session id: the opaque token id string of a session. */
package com.iplanet.dpro.session;

import java.util.Objects;

public final class SessionID {

    private final String id;

    public SessionID(String id) {
        this.id = id;
    }

    public boolean isNull() {
        return id == null || id.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionID && Objects.equals(((SessionID) o).id, id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id == null ? "" : id;
    }
}
