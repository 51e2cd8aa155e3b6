package org.braledex.openam.core.rest.devices.profile;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.rest.devices.DevicePersistenceException;

/** Reads and writes a user's device profiles, each held as one JSON string value of an identity attribute. */
public class DeviceProfilesDao {

    /** The user attribute holding the device profiles. */
    public static final String DEVICE_PROFILES_ATTRIBUTE = "devicePrintProfiles";

    /**
     * Run on every read and write, so each identity access gets the token that the action returns
     * at that moment.
     */
    private final PrivilegedAction<SSOToken> adminTokenAction;

    /**
     * Constructs the DAO.
     *
     * @param adminTokenAction gives the admin token the identities are read and written with.
     */
    @Inject
    public DeviceProfilesDao(PrivilegedAction<SSOToken> adminTokenAction) {
        this.adminTokenAction = adminTokenAction;
    }

    /**
     * Reads the device profiles of a user, parsing each stored value as JSON.
     *
     * @param username the user's name.
     * @param realm the user's realm.
     * @return the user's device profiles, in stored order.
     * @throws DevicePersistenceException when the attribute cannot be read or a value is not JSON.
     */
    public List<JsonValue> getDeviceProfiles(String username, String realm) throws DevicePersistenceException {
        List<JsonValue> profiles = new ArrayList<>();
        try {
            // Each attribute value is parsed on its own; one value that is not JSON fails the
            // whole read.
            for (String value : getIdentity(username, realm).getAttribute(DEVICE_PROFILES_ATTRIBUTE)) {
                profiles.add(new JsonValue(Json.readJson(value)));
            }
        } catch (IdRepoException | SSOException e) {
            throw new DevicePersistenceException("Unable to read the device profiles of " + username, e);
        } catch (IOException e) {
            throw new DevicePersistenceException("A stored device profile of " + username + " is not JSON", e);
        }
        return profiles;
    }

    /**
     * Replaces the device profiles of a user, storing each as a JSON string.
     *
     * @param username the user's name.
     * @param realm the user's realm.
     * @param profiles the device profiles to store in place of the current ones.
     * @throws DevicePersistenceException when the profiles cannot be serialised or stored.
     */
    public void saveDeviceProfiles(String username, String realm, List<JsonValue> profiles)
            throws DevicePersistenceException {
        try {
            // A set keeps the list order but stores profiles with identical JSON once, so writing
            // [a, b, a] stores [a, b].
            Set<String> values = new LinkedHashSet<>();
            for (JsonValue profile : profiles) {
                // Each profile is written as UTF-8 JSON text, the same form that getDeviceProfiles
                // parses.
                values.add(new String(Json.writeJson(profile.getObject()), StandardCharsets.UTF_8));
            }
            AMIdentity identity = getIdentity(username, realm);
            // The attribute's values are replaced as a whole; an empty list clears all of the
            // user's devices.
            identity.setAttributes(Collections.singletonMap(DEVICE_PROFILES_ATTRIBUTE, values));
            // Nothing is written to the repository until store is called.
            identity.store();
        } catch (IdRepoException | SSOException | IOException e) {
            throw new DevicePersistenceException("Unable to save the device profiles of " + username, e);
        }
    }

    private AMIdentity getIdentity(String username, String realm) {
        return new AMIdentity(adminTokenAction.run(), username, IdType.USER, realm);
    }
}
