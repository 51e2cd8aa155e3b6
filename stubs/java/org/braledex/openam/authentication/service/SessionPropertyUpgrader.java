/* Stand-in for the server's session property upgrader: copies an old session's properties into an upgraded one. */
package org.braledex.openam.authentication.service;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.service.SessionBuilder;

import java.util.Map;

import org.braledex.openam.session.Session;

public class SessionPropertyUpgrader {

    private static final SessionPropertyUpgrader INSTANCE = new SessionPropertyUpgrader();

    public static SessionPropertyUpgrader loadPropertyUpgrader() {
        return INSTANCE;
    }

    public void populateProperties(Session oldSession, SessionBuilder builder, boolean forceAuth)
            throws SessionException {
        for (Map.Entry<String, String> property : oldSession.getProperties().entrySet()) {
            if (!(forceAuth && "AMCtxId".equals(property.getKey()))) {
                builder.setProperty(property.getKey(), property.getValue());
            }
        }
    }
}
