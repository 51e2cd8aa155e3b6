/* Stand-in for the server's identity handle: one user, agent or agent group of a realm in the stand-in repository. */
package com.sun.identity.idm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.core.realms.Realms;

public class AMIdentity {
    private final String name;
    private final IdType type;
    private final String realm;
    private final Map<String, Set<String>> toSet = new LinkedHashMap<>();
    private final Set<String> toRemove = new HashSet<>();

    /**
     * The token is neither kept nor used, so no access check is made, unlike the server's
     * AMIdentity, which holds the token for its repository calls.
     */
    public AMIdentity(SSOToken token, String name, IdType type, String realm) {
        this.type = type;
        this.realm = IdentityStore.realmPath(realm);
        String stored = IdentityStore.storedName(this.realm, type, name);
        this.name = stored == null ? name : stored;
    }

    public AMIdentity(SSOToken token, String universalId) throws IdRepoException {
        this(token, parse(universalId)[0], typeOf(parse(universalId)[1]), parse(universalId)[2]);
    }

    private static String[] parse(String universalId) throws IdRepoException {
        String[] parts = universalId == null ? new String[0] : universalId.split(",", 3);
        if (parts.length < 3 || !parts[0].regionMatches(true, 0, "id=", 0, 3)
                || !parts[1].regionMatches(true, 0, "ou=", 0, 3)) {
            throw new IdRepoException("Not a universal id: " + universalId);
        }
        return new String[] {parts[0].substring(3), parts[1].substring(3), parts[2]};
    }

    private static IdType typeOf(String name) throws IdRepoException {
        for (IdType type : IdType.values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IdRepoException("Unknown identity type " + name);
    }

    public String getName() {
        return name;
    }

    public IdType getType() {
        return type;
    }

    public String getRealm() {
        return realm;
    }

    public String getUniversalId() {
        return "id=" + name + ",ou=" + type.storeName() + "," + Realms.of(realm).asDN();
    }

    public boolean isExists() throws IdRepoException, SSOException {
        return IdentityStore.exists(realm, type, name);
    }

    public Map<String, Set<String>> getAttributes() throws IdRepoException, SSOException {
        return IdentityStore.read(realm, type, name);
    }

    public Set<String> getAttribute(String attributeName) throws IdRepoException, SSOException {
        for (Map.Entry<String, Set<String>> attribute : getAttributes().entrySet()) {
            if (attribute.getKey().equalsIgnoreCase(attributeName)) {
                return attribute.getValue();
            }
        }
        return new LinkedHashSet<>();
    }

    public void setAttributes(Map<String, Set<String>> attributes) throws IdRepoException, SSOException {
        checkExists();
        for (Map.Entry<String, Set<String>> attribute : attributes.entrySet()) {
            toRemove.removeIf(attribute.getKey()::equalsIgnoreCase);
            toSet.keySet().removeIf(attribute.getKey()::equalsIgnoreCase);
            toSet.put(attribute.getKey(), attribute.getValue() == null
                    ? new LinkedHashSet<>() : new LinkedHashSet<>(attribute.getValue()));
        }
    }

    public void removeAttributes(Set<String> attributeNames) throws IdRepoException, SSOException {
        checkExists();
        for (String attributeName : attributeNames) {
            toSet.keySet().removeIf(attributeName::equalsIgnoreCase);
            toRemove.add(attributeName);
        }
    }

    public void store() throws IdRepoException, SSOException {
        IdentityStore.modify(realm, type, name, toSet, toRemove);
        toSet.clear();
        toRemove.clear();
    }

    private void checkExists() throws IdRepoException {
        if (!IdentityStore.exists(realm, type, name)) {
            throw new IdRepoException("No " + type.getName() + " " + name + " in realm " + realm,
                    IdRepoException.IDENTITY_NOT_FOUND);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AMIdentity && ((AMIdentity) o).getUniversalId().equalsIgnoreCase(getUniversalId());
    }

    @Override
    public int hashCode() {
        return getUniversalId().toLowerCase().hashCode();
    }

}
