/* Stand-in for the server's authentication daemon: looks up the identity that authenticated in a realm. */
package com.sun.identity.authentication.service;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.util.Optional;

import org.braledex.openam.core.realms.Realms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthD {

    private static final Logger logger = LoggerFactory.getLogger(AuthD.class);

    public Optional<AMIdentity> getIdentity(IdType type, String name, String orgDN) {
        try {
            AMIdentity identity = new AMIdentity(SSOTokenManager.getInstance().getAdminToken(), name, type,
                    Realms.of(orgDN).asPath());
            return identity.isExists() ? Optional.of(identity) : Optional.empty();
        } catch (IdRepoException | SSOException e) {
            logger.debug("Cannot look up {} {} in {}", type, name, orgDN, e);
            return Optional.empty();
        }
    }
}
