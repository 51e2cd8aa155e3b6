/* Stand-in for the server's LDAP URL value: host, port and whether the connection uses SSL. */
package org.braledex.openam.ldap;

import java.util.Objects;

public final class LDAPURL {
    private final String host;
    private final int port;
    private final boolean ssl;

    private LDAPURL(String host, int port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    public static LDAPURL valueOf(String host, int port, boolean ssl) {
        return new LDAPURL(host, port, ssl);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSSL() {
        return ssl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LDAPURL)) {
            return false;
        }
        LDAPURL other = (LDAPURL) o;
        return port == other.port && ssl == other.ssl && host.equalsIgnoreCase(other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host.toLowerCase(), port, ssl);
    }
}
