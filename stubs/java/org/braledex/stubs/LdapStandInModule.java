/*
 * Stand-in support: the Guice module of the LDAP, data store, circle of trust and id-repository stand-ins. Those
 * stand-ins are static helpers or are created by their callers with new, so it binds nothing; the LDAP server and the
 * servlet context they use are set up by the start.
 */
package org.braledex.stubs;

import com.google.inject.AbstractModule;

public class LdapStandInModule extends AbstractModule {

    @Override
    protected void configure() {
    }
}
