/*
 * Stand-in for the server's session: one session held in memory (id, principal, realm, properties, times, state);
 * created by the SessionService stand-in's builder.
 */
package org.braledex.openam.session;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braledex.openam.utils.Time;

public final class Session {

    private final SessionID id;
    private final SessionType type;
    private final String clientID;
    private final String clientDomain;
    private final long maxSessionTime;
    private final long maxIdleTime;
    private final long creationTime;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Set<String> whitelist = new HashSet<>();
    private volatile long lastAccessTime;
    private volatile boolean destroyed;

    public Session(SessionID id, SessionType type, String clientID, String clientDomain, long maxSessionTime,
            long maxIdleTime, Map<String, String> properties) {
        this.id = id;
        this.type = type;
        this.clientID = clientID;
        this.clientDomain = clientDomain;
        this.maxSessionTime = maxSessionTime;
        this.maxIdleTime = maxIdleTime;
        this.creationTime = Time.currentTimeMillis();
        this.lastAccessTime = creationTime;
        this.properties.putAll(properties);
    }

    public SessionID getID() {
        return id;
    }

    public String getProperty(String name) throws SessionException {
        checkValid();
        synchronized (properties) {
            return properties.get(name);
        }
    }

    public Map<String, String> getProperties() throws SessionException {
        checkValid();
        synchronized (properties) {
            return new LinkedHashMap<>(properties);
        }
    }

    public void setProperty(String name, String value) throws SessionException {
        checkValid();
        synchronized (properties) {
            if (value == null) {
                properties.remove(name);
            } else {
                properties.put(name, value);
            }
        }
    }

    public String getUUID() throws SessionException {
        checkValid();
        return clientID;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getClientDomain() {
        return clientDomain;
    }

    public SessionType getType() {
        return type;
    }

    public long getMaxSessionTime(TimeUnit unit) {
        return unit.convert(maxSessionTime, TimeUnit.MINUTES);
    }

    public boolean isValid() {
        long now = Time.currentTimeMillis();
        return !destroyed
                && (maxSessionTime <= 0 || now < creationTime + TimeUnit.MINUTES.toMillis(maxSessionTime))
                && (maxIdleTime <= 0 || now < lastAccessTime + TimeUnit.MINUTES.toMillis(maxIdleTime));
    }

    public void touch() {
        lastAccessTime = Time.currentTimeMillis();
    }

    public void destroy() {
        destroyed = true;
    }

    public void whitelist(String oldState, String newState) {
        synchronized (whitelist) {
            if (oldState != null) {
                whitelist.remove(oldState);
            }
            if (newState != null) {
                whitelist.add(newState);
            }
        }
    }

    public boolean isWhitelisted(String state) {
        synchronized (whitelist) {
            return state == null ? whitelist.isEmpty() : whitelist.contains(state);
        }
    }

    private void checkValid() throws SessionException {
        if (!isValid()) {
            throw new SessionException("Session is no longer valid: " + id);
        }
    }
}
