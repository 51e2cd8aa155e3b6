/*
 * Stand-in for the server's session service: creates, finds, changes and ends sessions held in memory; restricted
 * token ids, whitelisting of authentication steps, and the super-user check.
 */
package com.iplanet.dpro.session.service;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.TokenRestriction;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionService {

    private static final Logger logger = LoggerFactory.getLogger(SessionService.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile SessionService instance;

    private final SessionServiceConfig config;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Restricted> restrictedTokens = new ConcurrentHashMap<>();

    SessionService(SessionServiceConfig config) {
        this.config = config;
    }

    public static SessionService getInstance() {
        if (instance == null) {
            synchronized (SessionService.class) {
                if (instance == null) {
                    instance = new SessionService(new SessionServiceConfig());
                }
            }
        }
        return instance;
    }

    public SessionBuilder getSessionBuilder(SessionCategory category, String realmDN) {
        return new Builder(category, realmDN);
    }

    public Session getSession(SessionID sessionID) throws SessionException {
        if (sessionID == null || sessionID.isNull()) {
            throw new SessionException("No session id");
        }
        Session session = sessions.get(sessionID.toString());
        if (session == null) {
            throw new SessionException("Session not found: " + sessionID);
        }
        if (!session.isValid()) {
            sessions.remove(sessionID.toString());
            throw new SessionException("Session has timed out or ended: " + sessionID);
        }
        session.touch();
        return session;
    }

    public void setProperty(Session session, String name, String value) throws SessionException {
        session.setProperty(name, value);
    }

    public void logout(Session session) throws SessionException {
        end(session, "logout");
    }

    public void upgradeLogout(Session session) throws SessionException {
        end(session, "upgrade");
    }

    private void end(Session session, String reason) throws SessionException {
        Session known = session == null ? null : sessions.remove(session.getID().toString());
        if (known == null || !known.isValid()) {
            throw new SessionException("Session not found or already ended");
        }
        known.destroy();
        restrictedTokens.values().removeIf(r -> r.masterId.equals(session.getID().toString()));
        logger.debug("Session {} ended ({})", session.getID(), reason);
    }

    public void whitelist(Session session, String oldState, String newState) throws SessionException {
        checkValid(session);
        session.whitelist(oldState, newState);
    }

    public boolean isWhitelisted(Session session, String state) throws SessionException {
        checkValid(session);
        return session.isWhitelisted(state);
    }

    public String getRestrictedTokenId(String masterSessionId, TokenRestriction restriction)
            throws SessionException {
        getSession(new SessionID(masterSessionId));
        String restrictedId = newId();
        restrictedTokens.put(restrictedId, new Restricted(masterSessionId, restriction));
        return restrictedId;
    }

    public Session getSessionForRestrictedToken(String restrictedId, Object context) throws SessionException {
        Restricted restricted = restrictedTokens.get(restrictedId);
        if (restricted == null || !restricted.restriction.isSatisfied(context)) {
            throw new SessionException("Restricted token not usable here");
        }
        return getSession(new SessionID(restricted.masterId));
    }

    public boolean isSuperUser(String universalId) {
        return universalId != null && universalId.equalsIgnoreCase(getSuperUserUniversalId());
    }

    public static boolean isSuperUserId(String universalId) {
        return getInstance().isSuperUser(universalId);
    }

    public String getSuperUserUniversalId() {
        return "id=" + config.getSuperUser() + ",ou=user," + Realms.root().asDN();
    }

    public String getSuperUserName() {
        return config.getSuperUser();
    }

    private void checkValid(Session session) throws SessionException {
        if (session == null || !session.isValid()) {
            throw new SessionException("Session is not valid");
        }
    }

    private static String newId() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static final class Restricted {
        final String masterId;
        final TokenRestriction restriction;

        Restricted(String masterId, TokenRestriction restriction) {
            this.masterId = masterId;
            this.restriction = restriction;
        }
    }

    private final class Builder implements SessionBuilder {
        /**
         * The category is stored but never read: every session lands in one in-memory map, whereas
         * the server keeps CTS-category sessions in its Core Token Service.
         */
        private SessionCategory category;
        private final String realmDN;
        private SessionType type = SessionType.USER;
        private String clientID;
        private String clientDomain;
        private long maxSessionTime;
        private long maxIdleTime;
        private long maxCachingTime;
        private final Map<String, String> properties = new LinkedHashMap<>();

        Builder(SessionCategory category, String realmDN) {
            this.category = category;
            this.realmDN = realmDN;
            this.clientDomain = realmDN;
            SessionServiceConfig.IdentitySessionConfig defaults;
            try {
                defaults = config.getIdentityConfig(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            this.maxSessionTime = defaults.getMaxSessionTime(TimeUnit.MINUTES);
            this.maxIdleTime = defaults.getMaxIdleTime(TimeUnit.MINUTES);
            this.maxCachingTime = defaults.getMaxCachingTime(TimeUnit.MINUTES);
        }

        @Override
        public void setType(SessionType type) {
            this.type = type;
        }

        @Override
        public void setMaxSessionTime(long maxSessionTime) {
            this.maxSessionTime = maxSessionTime;
        }

        @Override
        public void setMaxIdleTime(long maxIdleTime) {
            this.maxIdleTime = maxIdleTime;
        }

        @Override
        public void setMaxCachingTime(long maxCachingTime) {
            this.maxCachingTime = maxCachingTime;
        }

        @Override
        public void setClientID(String clientID) {
            this.clientID = clientID;
        }

        @Override
        public void setClientDomain(String clientDomain) {
            this.clientDomain = clientDomain;
        }

        @Override
        public void setProperty(String key, String value) {
            if (value == null) {
                properties.remove(key);
            } else {
                properties.put(key, value);
            }
        }

        @Override
        public void setProperties(Map<String, String> properties) {
            properties.forEach(this::setProperty);
        }

        @Override
        public Map<String, String> getSessionProperties() {
            return new HashMap<>(properties);
        }

        @Override
        public void enforceSessionQuota(String userDN) {
            // This stub always logs out the user's oldest sessions; the server applies a
            // configured exhaustion action, which can also deny the new session. With quota 2 and
            // three own sessions, i runs 0 and 1, ending the two oldest.
            int quota = config.getSessionQuota();
            if (quota <= 0 || userDN == null) {
                return;
            }
            List<Session> own = sessions.values().stream()
                    .filter(s -> s.isValid() && s.getType() == SessionType.USER && userDN.equalsIgnoreCase(uuid(s)))
                    .sorted(Comparator.comparingLong(Session::getCreationTime))
                    .collect(Collectors.toList());
            for (int i = 0; i <= own.size() - quota; i++) {
                try {
                    logout(own.get(i));
                } catch (SessionException e) {
                    logger.debug("Session already ended", e);
                }
            }
        }

        @Override
        public Session build() throws SessionException {
            if (realmDN == null) {
                throw new SessionException("A session needs a realm");
            }
            properties.putIfAbsent("AMCtxId", UUID.randomUUID().toString());
            SessionID id = new SessionID(newId());
            // maxCachingTime and the category are collected but not passed to the session, though
            // the server's sessions keep a caching time.
            Session session = new Session(id, type, clientID, clientDomain, maxSessionTime, maxIdleTime, properties);
            sessions.put(id.toString(), session);
            return session;
        }

        @Override
        public SessionBuilder withSessionCategory(SessionCategory sessionCategory) {
            this.category = sessionCategory;
            return this;
        }
    }

    private static String uuid(Session session) {
        try {
            return session.getUUID();
        } catch (SessionException e) {
            return null;
        }
    }
}
