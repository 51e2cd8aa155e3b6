/* Stand-in for the LDAP SDK's search scope, mapped onto UnboundID's. */
package org.braledex.opendj.ldap;

public enum SearchScope {
    /**
     * This stub defines only the base scope, while the real SDK also has LDAP's one-level and
     * subtree scopes.
     */
    BASE_OBJECT(com.unboundid.ldap.sdk.SearchScope.BASE);

    private final com.unboundid.ldap.sdk.SearchScope scope;

    SearchScope(com.unboundid.ldap.sdk.SearchScope scope) {
        this.scope = scope;
    }

    public com.unboundid.ldap.sdk.SearchScope asUnboundId() {
        return scope;
    }
}
