/* Stand-in bindings of the identity repository area (identities, devices' authorization helpers). */
package org.braledex.stubs;

import javax.inject.Provider;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.iplanet.dpro.session.service.SessionService;
import org.braledex.openam.utils.Config;

public class IdentityStandInModule extends AbstractModule {

    @Provides
    Config<SessionService> sessionServiceConfig(Provider<SessionService> sessionService) {
        return sessionService::get;
    }
}
