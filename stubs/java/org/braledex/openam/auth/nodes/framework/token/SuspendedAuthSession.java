/* Stand-in for the suspended-session store's record: a suspended tree, found by its suspended id until it expires. */
package org.braledex.openam.auth.nodes.framework.token;

import org.braledex.openam.utils.Time;

public final class SuspendedAuthSession {
    private final String suspendedId;
    private final String authId;
    private final long expirationTime;

    public SuspendedAuthSession(String suspendedId, String authId, long expirationTime) {
        this.suspendedId = suspendedId;
        this.authId = authId;
        this.expirationTime = expirationTime;
    }

    public String getSuspendedId() {
        return suspendedId;
    }

    public String getAuthId() {
        return authId;
    }

    public boolean isExpired() {
        return Time.currentTimeMillis() >= expirationTime;
    }
}
