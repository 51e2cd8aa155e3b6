/* Stand-in for the LDAP SDK's connection: a bound UnboundID LDAPConnection. */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldif.LDIFChangeRecord;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldif.ConnectionEntryReader;

public final class Connection implements AutoCloseable {
    private final LDAPConnection connection;

    public Connection(LDAPConnection connection) {
        this.connection = connection;
    }

    public ConnectionEntryReader search(SearchRequest request) throws LdapException {
        try {
            SearchResult result = connection.search(request.getName(), request.getScope().asUnboundId(),
                    request.getFilter(), request.getAttributes().toArray(new String[0]));
            return new ConnectionEntryReader(result.getSearchEntries());
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    public void applyChange(LDIFChangeRecord change) throws LdapException {
        try {
            change.processChange(connection);
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    @Override
    public void close() {
        connection.close();
    }
}
