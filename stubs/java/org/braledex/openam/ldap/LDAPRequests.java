/* Stand-in for the server's LDAP request builders. */
package org.braledex.openam.ldap;

import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.SearchRequest;

public final class LDAPRequests {

    private LDAPRequests() {
    }

    public static SearchRequest newSearchRequest(String baseDn, SearchScope scope, String filter,
            String... attributes) {
        return new SearchRequest(baseDn, scope, filter, attributes);
    }
}
