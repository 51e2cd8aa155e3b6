/* Stand-in for the server's authentication index types: how a login request names what to authenticate with. */
package org.braledex.openam.authentication;

public enum AuthIndexType {
    NONE(null),
    SERVICE("service"),
    LEVEL("level"),
    COMPOSITE("composite_advice");

    private final String indexType;

    AuthIndexType(String indexType) {
        this.indexType = indexType;
    }

    public String getIndexType() {
        return indexType;
    }

    public static AuthIndexType fromString(String value) {
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        for (AuthIndexType type : values()) {
            if (type.indexType != null && type.indexType.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown authIndexType: " + value);
    }
}
