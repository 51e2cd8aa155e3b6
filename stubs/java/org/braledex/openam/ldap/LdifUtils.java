/* Stand-in for the server's LDIF helpers: applies the records of an LDIF stream through an LDAP connection. */
package org.braledex.openam.ldap;

import java.io.DataInputStream;
import java.io.IOException;

import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.LdapException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LdifUtils {
    private static final Logger logger = LoggerFactory.getLogger(LdifUtils.class);

    private LdifUtils() {
    }

    public static void createSchemaFromLDIF(DataInputStream ldif, Connection connection) throws IOException {
        LDIFReader reader = new LDIFReader(ldif);
        try {
            LDIFChangeRecord record;
            while ((record = reader.readChangeRecord(true)) != null) {
                try {
                    connection.applyChange(record);
                } catch (LdapException e) {
                    if (e.getResultCode() != ResultCode.ENTRY_ALREADY_EXISTS
                            && e.getResultCode() != ResultCode.ATTRIBUTE_OR_VALUE_EXISTS) {
                        throw e;
                    }
                    logger.debug("LDIF record for {} already applied", record.getDN());
                }
            }
        } catch (LDIFException e) {
            throw new IOException("Invalid LDIF: " + e.getMessage(), e);
        } finally {
            reader.close();
        }
    }
}
