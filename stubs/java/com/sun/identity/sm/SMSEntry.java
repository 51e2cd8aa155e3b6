/* Stand-in for the server's SMS entry: only the configured root suffix (a setting). */
package com.sun.identity.sm;

import com.iplanet.am.util.SystemProperties;

public final class SMSEntry {
    private static final String ROOT_SUFFIX_PROPERTY = "com.iplanet.am.rootsuffix";

    private SMSEntry() {
    }

    public static String getRootSuffix() {
        return SystemProperties.get(ROOT_SUFFIX_PROPERTY, "dc=openam,dc=braledex,dc=org");
    }
}
