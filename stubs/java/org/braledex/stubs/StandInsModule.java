/*
 * Stand-in support: the one Guice module of all stand-ins (the server's and the libraries' bindings), installed by
 * the start next to the project's own modules.
 */
package org.braledex.stubs;

import com.google.inject.AbstractModule;

public class StandInsModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new AuthStandInModule());
        install(new TreeStandInModule());
        install(new SmsStandInModule());
        install(new IdentityStandInModule());
    }
}
