/*
 * Stand-in for the server's SSO token manager: SSO tokens over the sessions of the SessionService stand-in, and the
 * internal admin (super user) token.
 */
package com.iplanet.sso;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionConstants;
import com.iplanet.dpro.session.service.SessionService;

import java.security.Principal;

import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.session.Session;

public final class SSOTokenManager {

    private static final SSOTokenManager INSTANCE = new SSOTokenManager();
    private volatile SSOToken adminToken;

    private SSOTokenManager() {
    }

    public static SSOTokenManager getInstance() {
        return INSTANCE;
    }

    public SSOToken createSSOToken(String tokenId) throws SSOException {
        try {
            return new SessionToken(SessionService.getInstance().getSession(new SessionID(tokenId)));
        } catch (SessionException e) {
            throw new SSOException(e);
        }
    }

    public SSOToken getToken(Session session) {
        return new SessionToken(session);
    }

    public boolean isValidToken(SSOToken token) {
        return token instanceof SessionToken && ((SessionToken) token).session.isValid();
    }

    public void destroyToken(SSOToken token) throws SSOException {
        if (!(token instanceof SessionToken)) {
            throw new SSOException("Unknown token");
        }
        try {
            SessionService.getInstance().logout(((SessionToken) token).session);
        } catch (SessionException e) {
            throw new SSOException(e);
        }
    }

    public SSOToken getAdminToken() {
        SSOToken token = adminToken;
        if (token == null || !isValidToken(token)) {
            synchronized (this) {
                if (adminToken == null || !isValidToken(adminToken)) {
                    adminToken = new SessionToken(createAdminSession());
                }
                token = adminToken;
            }
        }
        return token;
    }

    private Session createAdminSession() {
        SessionService service = SessionService.getInstance();
        String realmDN = Realms.root().asDN();
        SessionBuilder builder = service.getSessionBuilder(
                SessionConstants.CTS_SESSION_CATEGORY, realmDN);
        String uid = service.getSuperUserUniversalId();
        builder.setClientID(uid);
        builder.setMaxSessionTime(0);
        builder.setMaxIdleTime(0);
        builder.setProperty("UserId", service.getSuperUserName());
        builder.setProperty("UserToken", service.getSuperUserName());
        builder.setProperty("Principal", uid.toLowerCase());
        builder.setProperty("sun.am.UniversalIdentifier", uid.toLowerCase());
        builder.setProperty("Organization", realmDN.toLowerCase());
        builder.setProperty("AuthLevel", "0");
        try {
            return builder.build();
        } catch (SessionException e) {
            throw new IllegalStateException("Cannot create the admin session", e);
        }
    }

    private static final class SessionToken implements SSOToken {
        private final Session session;

        SessionToken(Session session) {
            this.session = session;
        }

        @Override
        public String getProperty(String name) throws SSOException {
            try {
                return session.getProperty(name);
            } catch (SessionException e) {
                throw new SSOException(e);
            }
        }

        @Override
        public Principal getPrincipal() throws SSOException {
            try {
                String uid = session.getUUID();
                return () -> uid;
            } catch (SessionException e) {
                throw new SSOException(e);
            }
        }

        @Override
        public SSOTokenID getTokenID() {
            return new SSOTokenID(session.getID().toString());
        }

        @Override
        public int getAuthLevel() throws SSOException {
            String level = getProperty("AuthLevel");
            try {
                return level == null ? 0 : Integer.parseInt(level.trim());
            } catch (NumberFormatException e) {
                throw new SSOException("Bad AuthLevel: " + level);
            }
        }
    }
}
