/* Stand-in for the server's SMS schema types (global, organization = realm, dynamic). */
package com.sun.identity.sm;

/**
 * Only three types here; the server's SchemaType also has others, such as USER and POLICY.
 */
public enum SchemaType {
    GLOBAL("global"),
    ORGANIZATION("organization"),
    DYNAMIC("dynamic");

    private final String type;

    SchemaType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
