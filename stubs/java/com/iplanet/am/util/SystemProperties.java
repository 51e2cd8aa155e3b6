/*
 * Stand-in for the server's settings: Java system properties, with the defaults the start and the stand-ins rely on.
 */
package com.iplanet.am.util;

import java.util.HashMap;
import java.util.Map;

public final class SystemProperties {

    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("com.iplanet.am.rootsuffix", "dc=openam,dc=braledex,dc=org");
        DEFAULTS.put("com.iplanet.am.server.protocol", "http");
        DEFAULTS.put("com.iplanet.am.server.host", "127.0.0.1");
        DEFAULTS.put("com.iplanet.am.services.deploymentDescriptor", "/openam");
        DEFAULTS.put("com.iplanet.am.cookie.name", "iPlanetDirectoryPro");
        DEFAULTS.put("seed.file", "example/seed.json");
    }

    private SystemProperties() {
    }

    public static String get(String key) {
        // Only Java system properties and the fixed defaults are read here; the server's class
        // also loads its bootstrap configuration properties.
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        if ("com.iplanet.am.server.port".equals(key)) {
            return System.getProperty("http.port", "8080");
        }
        return DEFAULTS.get(key);
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public static boolean getAsBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

}
