/* Stand-in for the server's factory of identity repositories, handed to the SMS providers (none calls it here). */
package org.braledex.openam.identity.idm;

import javax.inject.Inject;

import com.sun.identity.idm.AMIdentityRepository;

public class AMIdentityRepositoryFactory {

    @Inject
    public AMIdentityRepositoryFactory() {
    }
}
