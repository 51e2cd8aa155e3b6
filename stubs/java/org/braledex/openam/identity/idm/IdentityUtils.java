/* Stand-in for the server's identity helpers: universal ids, identity handles, super-user and realm-admin checks. */
package org.braledex.openam.identity.idm;

import javax.inject.Inject;

import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;

public class IdentityUtils {
    public static final String REALM_ADMIN_ATTRIBUTE = "realmAdmin";

    @Inject
    public IdentityUtils() {
    }

    public String getUniversalId(String name, IdType type, String realm) {
        return new AMIdentity(null, name, type, realm).getUniversalId();
    }

    public AMIdentity getAmIdentity(SSOToken token, String universalId, IdType type, String realm) {
        String name = universalId;
        if (universalId != null && universalId.regionMatches(true, 0, "id=", 0, 3)) {
            int comma = universalId.indexOf(',');
            name = universalId.substring(3, comma < 0 ? universalId.length() : comma);
        }
        return new AMIdentity(token, name, type, realm);
    }

    public boolean isSuperUser(String universalId) {
        return SessionService.isSuperUserId(universalId);
    }

    public boolean isRealmAdmin(String universalId, String realm) {
        if (isSuperUser(universalId)) {
            return true;
        }
        try {
            AMIdentity identity = new AMIdentity(null, universalId);
            if (identity.getType() != IdType.USER || !identity.isExists()
                    || !identity.getAttribute(REALM_ADMIN_ATTRIBUTE).contains("true")) {
                return false;
            }
            Realm administered = Realms.of(identity.getRealm());
            for (Realm current = Realms.of(realm); current != null; current = current.getParent()) {
                if (current.equals(administered)) {
                    return true;
                }
            }
            return false;
        } catch (IdRepoException | SSOException e) {
            return false;
        }
    }
}
