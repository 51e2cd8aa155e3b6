/*
 * Stand-in for the server's locale context: the locale of a login, from the request's Accept-Language, else the
 * server default (com.iplanet.am.locale, default en_US).
 */
package com.sun.identity.common;

import com.iplanet.am.util.SystemProperties;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ISLocaleContext {

    private Locale requestLocale;
    private Locale orgLocale;

    public void setLocale(HttpServletRequest request) {
        if (request != null && request.getHeader("Accept-Language") != null) {
            requestLocale = request.getLocale();
        }
    }

    /**
     * The realm argument is ignored in this stub, which always takes the server-wide locale; the
     * server reads the realm's own configured locale.
     */
    public void setOrgLocale(String realmDN) {
        String tag = SystemProperties.get("com.iplanet.am.locale", "en_US").replace('_', '-');
        orgLocale = Locale.forLanguageTag(tag);
    }

    public Locale getLocale() {
        if (requestLocale != null) {
            return requestLocale;
        }
        return orgLocale != null ? orgLocale : Locale.US;
    }
}
