/* Stand-in for the LDAP SDK's reader of search results: the entries a search returned. */
package org.braledex.opendj.ldif;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.unboundid.ldap.sdk.SearchResultEntry;

public final class ConnectionEntryReader {
    private final Deque<SearchResultEntry> entries;

    public ConnectionEntryReader(List<SearchResultEntry> entries) {
        this.entries = new ArrayDeque<>(entries);
    }

    public boolean hasNext() {
        return !entries.isEmpty();
    }

    public SearchResultEntry readEntry() {
        return entries.poll();
    }
}
