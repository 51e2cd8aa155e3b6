/*
 * Stand-in for the server's LDAP helpers: server URL parsing, the SSL flag, failover connection factories over
 * UnboundID, the database name of a suffix and RDN values.
 */
package org.braledex.openam.ldap;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.SocketFactory;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.ssl.SSLUtil;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldif.ConnectionEntryReader;
import org.braledex.util.Options;

public final class LDAPUtils {
    private static final int LDAP_PORT = 389;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private LDAPUtils() {
    }

    public static Set<org.braledex.openam.ldap.LDAPURL> convertToLDAPURLs(Set<String> servers) {
        Set<org.braledex.openam.ldap.LDAPURL> urls = new LinkedHashSet<>();
        for (String server : servers) {
            String value = server.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (value.contains("://")) {
                try {
                    LDAPURL url = new LDAPURL(value);
                    urls.add(org.braledex.openam.ldap.LDAPURL.valueOf(url.getHost(), url.getPort(),
                            "ldaps".equalsIgnoreCase(url.getScheme())));
                } catch (LDAPException e) {
                    throw new IllegalArgumentException("Invalid LDAP URL " + value, e);
                }
            } else {
                int colon = value.lastIndexOf(':');
                try {
                    urls.add(colon < 0
                            ? org.braledex.openam.ldap.LDAPURL.valueOf(value, LDAP_PORT, false)
                            : org.braledex.openam.ldap.LDAPURL.valueOf(value.substring(0, colon),
                                    Integer.parseInt(value.substring(colon + 1)), false));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid port in " + value, e);
                }
            }
        }
        return urls;
    }

    public static Set<org.braledex.openam.ldap.LDAPURL> getLdapUrls(Set<org.braledex.openam.ldap.LDAPURL> urls,
            boolean ssl) {
        Set<org.braledex.openam.ldap.LDAPURL> result = new LinkedHashSet<>();
        for (org.braledex.openam.ldap.LDAPURL url : urls) {
            result.add(org.braledex.openam.ldap.LDAPURL.valueOf(url.getHost(), url.getPort(), ssl || url.isSSL()));
        }
        return result;
    }

    public static ConnectionFactory createFailoverConnectionFactory(String hosts, int port, boolean ssl,
            String bindDn, String bindPassword, Options options) {
        List<String> addresses = new ArrayList<>();
        List<Integer> ports = new ArrayList<>();
        for (String host : hosts.trim().split("\\s+")) {
            int colon = host.lastIndexOf(':');
            addresses.add(colon < 0 ? host : host.substring(0, colon));
            ports.add(colon < 0 ? port : Integer.parseInt(host.substring(colon + 1)));
        }
        SocketFactory socketFactory = SocketFactory.getDefault();
        if (ssl) {
            try {
                socketFactory = new SSLUtil().createSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot create an SSL socket factory", e);
            }
        }
        LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        connectionOptions.setConnectTimeoutMillis(CONNECT_TIMEOUT_MS);
        FailoverServerSet servers = new FailoverServerSet(addresses.toArray(new String[0]),
                ports.stream().mapToInt(Integer::intValue).toArray(), socketFactory, connectionOptions);
        return new LdapConnectionFactory(servers, bindDn, bindPassword,
                options.get(LdapConnectionFactory.SSL_USE_STARTTLS));
    }

    public static String getDBName(String suffix, Connection connection) {
        try {
            DN suffixDn = new DN(suffix);
            ConnectionEntryReader reader = connection.search(
                    LDAPRequests.newSearchRequest("", SearchScope.BASE_OBJECT, "(objectClass=*)", "namingContexts"));
            SearchResultEntry rootDse = reader.readEntry();
            String[] contexts = rootDse == null ? null : rootDse.getAttributeValues("namingContexts");
            if (contexts != null) {
                for (String context : contexts) {
                    DN contextDn = new DN(context);
                    if (suffixDn.isDescendantOf(contextDn, true)) {
                        return contextDn.getRDN().getAttributeValues()[0];
                    }
                }
            }
            return suffixDn.getRDN().getAttributeValues()[0];
        } catch (LDAPException e) {
            throw new IllegalArgumentException("Invalid suffix " + suffix, e);
        } catch (LdapException e) {
            throw new IllegalStateException("Cannot read the root DSE: " + e.getMessage(), e);
        }
    }

    public static String rdnValueFromDn(Dn dn) {
        return dn.rdn().getAttributeValues()[0];
    }
}
