/* Stand-in for the LDAP SDK's distinguished name, over UnboundID's DN. */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

public final class Dn {
    private final DN dn;

    private Dn(DN dn) {
        this.dn = dn;
    }

    public static Dn valueOf(String dn) {
        try {
            return new Dn(new DN(dn));
        } catch (LDAPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public int size() {
        return dn.getRDNs().length;
    }

    public RDN rdn() {
        return dn.getRDN();
    }
}
