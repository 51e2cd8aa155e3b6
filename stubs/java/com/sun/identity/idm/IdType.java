/* Stand-in for the server's identity types: the kinds of identity the stand-in identity repository holds. */
package com.sun.identity.idm;

/**
 * Unlike the server's IdType, there are no group, role or realm types.
 */
public enum IdType {
    USER("user", "user"),
    AGENT("agent", "agent"),
    AGENTONLY("agentonly", "agent"),
    AGENTGROUP("agentgroup", "agentgroup");

    private final String name;
    private final String store;

    IdType(String name, String store) {
        this.name = name;
        this.store = store;
    }

    public String getName() {
        return name;
    }

    String storeName() {
        return store;
    }

}
