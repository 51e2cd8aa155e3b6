/* Stand-in for the LDAP SDK's operation failure: wraps an UnboundID LDAPException. */
package org.braledex.opendj.ldap;

import java.io.IOException;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

public class LdapException extends IOException {
    private final ResultCode resultCode;

    public LdapException(LDAPException cause) {
        super(cause.getResultCode() + ": " + cause.getMessage(), cause);
        this.resultCode = cause.getResultCode();
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
