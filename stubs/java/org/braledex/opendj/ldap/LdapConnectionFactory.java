/* Stand-in for the LDAP SDK's LDAP connection factory: connects (in failover order) and binds through UnboundID. */
package org.braledex.opendj.ldap;

import java.security.GeneralSecurityException;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;
import org.braledex.util.Option;

public final class LdapConnectionFactory implements ConnectionFactory {
    public static final Option<Boolean> SSL_USE_STARTTLS = Option.withDefault(false);

    private final ServerSet servers;
    private final String bindDn;
    private final String bindPassword;
    private final boolean startTls;

    public LdapConnectionFactory(ServerSet servers, String bindDn, String bindPassword, boolean startTls) {
        this.servers = servers;
        this.bindDn = bindDn;
        this.bindPassword = bindPassword;
        this.startTls = startTls;
    }

    @Override
    public Connection getConnection() throws LdapException {
        LDAPConnection connection = null;
        try {
            connection = servers.getConnection();
            if (startTls) {
                ExtendedResult result = connection.processExtendedOperation(
                        new StartTLSExtendedRequest(new SSLUtil().createSSLContext()));
                if (result.getResultCode() != ResultCode.SUCCESS) {
                    throw new LDAPException(result);
                }
            }
            BindRequest bind = new SimpleBindRequest(bindDn, bindPassword);
            connection.bind(bind);
            return new Connection(connection);
        } catch (LDAPException e) {
            if (connection != null) {
                connection.close();
            }
            throw new LdapException(e);
        } catch (GeneralSecurityException e) {
            connection.close();
            throw new LdapException(new LDAPException(ResultCode.CONNECT_ERROR, e.getMessage(), e));
        }
    }
}
