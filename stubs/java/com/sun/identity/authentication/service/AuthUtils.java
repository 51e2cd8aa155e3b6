/* Stand-in for the server's authentication helpers: login URLs and the combination of session upgrades. */
package com.sun.identity.authentication.service;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.braledex.openam.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthUtils {

    private static final Logger logger = LoggerFactory.getLogger(AuthUtils.class);

    private AuthUtils() {
    }

    public static String constructLoginURL(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        String query = request.getQueryString();
        return query == null || query.isEmpty() ? url.toString() : url.append('?').append(query).toString();
    }

    public static String upgradeAuthLevel(String oldLevel, int newLevel, String realmPath) throws AuthException {
        try {
            int old = oldLevel == null || oldLevel.isEmpty() ? 0 : Integer.parseInt(oldLevel.trim());
            return Integer.toString(Math.max(old, newLevel));
        } catch (NumberFormatException e) {
            throw new AuthException("Bad AuthLevel " + oldLevel + " in realm " + realmPath);
        }
    }

    public static String upgradeServiceName(String oldServices, String newService, String realmPath) {
        Set<String> services = new LinkedHashSet<>();
        if (oldServices != null && !oldServices.isEmpty()) {
            for (String service : oldServices.split("\\|")) {
                services.add(service);
            }
        }
        services.add(newService);
        return String.join("|", services);
    }

    /**
     * In this stub no session upgrade handlers are run and only a debug line is logged; the server
     * hands both sessions to its registered upgrade handlers.
     */
    public static void invokeSessionUpgradeHandlers(Session oldSession, Session newSession) {
        logger.debug("Session {} upgraded to {}", oldSession.getID(), newSession.getID());
    }
}
