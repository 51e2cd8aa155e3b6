/* Stand-in for the server's cookie settings: the session cookie's name and whether cookies are secure. */
package org.braledex.openam.headers;

import com.iplanet.am.util.SystemProperties;

import javax.inject.Singleton;

@Singleton
public class CookieUtilsWrapper {

    public String getCookieName() {
        return cookieName();
    }

    public static String cookieName() {
        return SystemProperties.get("com.iplanet.am.cookie.name", "iPlanetDirectoryPro");
    }

    public boolean isCookieSecure() {
        return SystemProperties.getAsBoolean("com.iplanet.am.cookie.secure", false);
    }
}
