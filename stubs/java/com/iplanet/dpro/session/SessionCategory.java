/* Stand-in for the server's session storage categories: where a session is kept (kept in memory either way here). */
package com.iplanet.dpro.session;

public enum SessionCategory {
    CTS,
    IN_MEMORY;

    public static SessionCategory fromConfig(String value) {
        for (SessionCategory category : values()) {
            if (category.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return category;
            }
        }
        return null;
    }
}
