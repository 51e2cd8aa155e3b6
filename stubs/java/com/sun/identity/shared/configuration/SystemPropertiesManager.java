/* Stand-in for the shared library's settings access: reads the server settings (system properties). */
package com.sun.identity.shared.configuration;

import com.iplanet.am.util.SystemProperties;

public final class SystemPropertiesManager {

    private SystemPropertiesManager() {
    }

    public static boolean getAsBoolean(String key, boolean defaultValue) {
        return SystemProperties.getAsBoolean(key, defaultValue);
    }
}
