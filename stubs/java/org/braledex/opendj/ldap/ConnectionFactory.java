/* Stand-in for the LDAP SDK's connection factory. */
package org.braledex.opendj.ldap;

public interface ConnectionFactory {

    Connection getConnection() throws LdapException;
}
