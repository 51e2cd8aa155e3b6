/* Stand-in for the server's DN helpers: the name (first RDN value) of a DN. */
package com.sun.identity.common;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

public final class DNUtils {

    private DNUtils() {
    }

    public static String DNtoName(String dn) {
        if (dn == null || !dn.contains("=")) {
            return null;
        }
        try {
            DN parsed = new DN(dn);
            return parsed.isNullDN() ? null : parsed.getRDN().getAttributeValues()[0];
        } catch (LDAPException e) {
            return null;
        }
    }
}
