/*
 * Stand-in for the server's authentication module manager: the module instances of a realm and their types, read
 * from "authModules" of each realm in section "identities" of the seed file.
 */
package com.sun.identity.authentication.config;

import java.util.HashMap;
import java.util.Map;

import com.iplanet.sso.SSOToken;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realms;
import org.braledex.stubs.Seed;

public class AMAuthenticationManager {
    private final Map<String, String> instanceTypes = new HashMap<>();

    public AMAuthenticationManager(SSOToken token, String realm) throws AMConfigurationException {
        String path = Realms.of(realm).asPath();
        JsonValue realms = Seed.data().get("identities").get("realms");
        JsonValue found = null;
        for (String key : realms.keys()) {
            if (Realms.of(key).asPath().equalsIgnoreCase(path)) {
                found = realms.get(key);
            }
        }
        if (found == null) {
            throw new AMConfigurationException("No authentication configuration for realm " + realm);
        }
        JsonValue modules = found.get("authModules");
        for (String instance : modules.keys()) {
            instanceTypes.put(instance, modules.get(instance).asString());
        }
    }

    public String getAuthInstanceType(String instanceName) {
        return instanceTypes.get(instanceName);
    }
}
