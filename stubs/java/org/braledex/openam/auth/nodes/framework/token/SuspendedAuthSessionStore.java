/* Stand-in for the suspended-session store: suspended trees held in memory by suspended id until they expire. */
package org.braledex.openam.auth.nodes.framework.token;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public class SuspendedAuthSessionStore {
    private final Map<String, SuspendedAuthSession> sessions = new ConcurrentHashMap<>();

    public void create(SuspendedAuthSession session) throws SuspendedAuthSessionException {
        if (session.isExpired()) {
            throw new SuspendedAuthSessionException("The suspended session has already expired");
        }
        if (sessions.putIfAbsent(session.getSuspendedId(), session) != null) {
            throw new SuspendedAuthSessionException("Suspended id already in use");
        }
    }

    public Optional<SuspendedAuthSession> get(String suspendedId) {
        SuspendedAuthSession session = suspendedId == null ? null : sessions.get(suspendedId);
        if (session != null && session.isExpired()) {
            sessions.remove(suspendedId);
            return Optional.empty();
        }
        return Optional.ofNullable(session);
    }

    public void delete(String suspendedId) {
        sessions.remove(suspendedId);
    }
}
