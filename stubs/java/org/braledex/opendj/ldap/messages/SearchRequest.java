/* Stand-in for the LDAP SDK's search request message: the base, scope, filter and attributes of a search. */
package org.braledex.opendj.ldap.messages;

import java.util.Arrays;
import java.util.List;

import org.braledex.opendj.ldap.SearchScope;

public final class SearchRequest {
    private final String name;
    private final SearchScope scope;
    private final String filter;
    private final List<String> attributes;

    public SearchRequest(String name, SearchScope scope, String filter, String... attributes) {
        this.name = name;
        this.scope = scope;
        this.filter = filter;
        this.attributes = Arrays.asList(attributes);
    }

    public String getName() {
        return name;
    }

    public SearchScope getScope() {
        return scope;
    }

    public String getFilter() {
        return filter;
    }

    public List<String> getAttributes() {
        return attributes;
    }
}
