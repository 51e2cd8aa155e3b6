/* Stand-in for the server's identity repository of one realm: create, search and delete identities. */
package com.sun.identity.idm;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

public class AMIdentityRepository {
    private final SSOToken token;
    private final String realm;

    /**
     * The token is only passed on to returned identities; no call checks it, unlike the server's
     * repository.
     */
    public AMIdentityRepository(SSOToken token, String realm) {
        this.token = token;
        this.realm = IdentityStore.realmPath(realm);
    }

    public AMIdentity createIdentity(IdType type, String name, Map<String, Set<String>> attributes)
            throws IdRepoException, SSOException {
        IdentityStore.create(realm, type, name, attributes);
        return new AMIdentity(token, name, type, realm);
    }

    public Set<AMIdentity> searchIdentities(IdType type, String pattern) throws IdRepoException, SSOException {
        Set<AMIdentity> identities = new LinkedHashSet<>();
        for (String name : IdentityStore.search(realm, type, pattern)) {
            identities.add(new AMIdentity(token, name, type, realm));
        }
        return identities;
    }

    public void deleteIdentity(IdType type, String name) throws IdRepoException, SSOException {
        IdentityStore.delete(realm, type, name);
    }
}
