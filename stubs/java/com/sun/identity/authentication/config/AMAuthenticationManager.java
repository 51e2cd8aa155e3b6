/*
 * Stand-in for the server's authentication module manager: the module instances of the realms and their types, read
 * from "authModules" of each realm in section "identities" of the seed file.
 */
package com.sun.identity.authentication.config;

import java.util.Map;

import com.iplanet.sso.SSOToken;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realms;
import org.braledex.stubs.Seed;

/** The authentication module instances of one realm. */
public class AMAuthenticationManager {
    private final JsonValue realms = Seed.data().get("identities").get("realms");
    private final Map<String, Object> instances;

    public AMAuthenticationManager(SSOToken token, String realm) throws AMConfigurationException {
        instances = modules(realm);
        if (instances == null) {
            throw new AMConfigurationException("No authentication configuration for realm " + realm);
        }
    }

    private Map<String, Object> modules(String realm) {
        String path = Realms.of(realm).asPath();
        for (String key : realms.keys()) {
            if (Realms.of(key).asPath().equalsIgnoreCase(path)) {
                return realms.get(key).get("authModules").defaultTo(Map.of()).asMap();
            }
        }
        return null;
    }

    public String getAuthInstanceType(String instanceName) {
        return (String) instances.get(instanceName);
    }
}
