/* Stand-in for the server's session builder configurators: plug-ins that add settings to a new session. */
package org.braledex.openam.authentication;

import com.iplanet.dpro.session.service.SessionBuilder;

import org.braledex.openam.core.realms.Realm;

public interface SessionBuilderConfigurator {

    void configure(SessionBuilder builder, Realm realm);
}
