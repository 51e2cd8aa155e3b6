/* Stand-in for the server's SSO token id: the token id string. */
package com.iplanet.sso;

import java.util.Objects;

public final class SSOTokenID {

    private final String id;

    SSOTokenID(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SSOTokenID && Objects.equals(((SSOTokenID) o).id, id);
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
