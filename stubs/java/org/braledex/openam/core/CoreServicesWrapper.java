/* Stand-in for the server's core services access: existing sessions and the authentication identity lookup. */
package org.braledex.openam.core;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.service.AuthD;

import javax.inject.Singleton;

import org.braledex.openam.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CoreServicesWrapper {

    private static final Logger logger = LoggerFactory.getLogger(CoreServicesWrapper.class);
    private final AuthD authD = new AuthD();

    public SSOToken getExistingValidSSOToken(SessionID sessionID) {
        if (sessionID == null || sessionID.isNull()) {
            return null;
        }
        try {
            return SSOTokenManager.getInstance().createSSOToken(sessionID.toString());
        } catch (SSOException e) {
            logger.debug("No valid session {}", sessionID, e);
            return null;
        }
    }

    public Session getUnderlyingSession(String tokenId) throws SessionException {
        return SessionService.getInstance().getSession(new SessionID(tokenId));
    }

    public AuthD getAuthD() {
        return authD;
    }
}
