/*
 * Stand-in for the federation library's circle of trust manager. Circles of trust are read from the SMS store
 * (service sunFMCOTConfig, one sub-config per circle); the entity providers of each realm, and the circles each is a
 * member of, are held in memory, seeded from the "cot" section of the seed file:
 * {"providers": {"/": ["idp.example.org|saml2", ...]}}.
 */
package com.sun.identity.cot;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realms;
import org.braledex.stubs.Seed;

public class CircleOfTrustManager {
    private static final String COT_SERVICE = "sunFMCOTConfig";
    private static final String TRUSTED_PROVIDERS = "sun-fm-trusted-providers";
    private static Map<String, Map<String, Set<String>>> providers;

    private final SSOToken token;

    public CircleOfTrustManager(SSOToken token) {
        this.token = token;
    }

    /**
     * An unconfigured circle gives an empty descriptor here, whereas the federation library's
     * manager throws a COTException for an unknown circle name.
     */
    public CircleOfTrustDescriptor getCircleOfTrust(String realm, String name) throws COTException {
        try {
            ServiceConfig cot = new ServiceConfigManager(COT_SERVICE, token).getOrganizationConfig(realm, null)
                    .getSubConfig(name);
            // A circle that is not configured in the realm has no trusted providers.
            Set<String> trusted = cot == null ? Collections.emptySet() : cot.getAttributes().get(TRUSTED_PROVIDERS);
            return new CircleOfTrustDescriptor(trusted == null ? Set.of() : trusted);
        } catch (SMSException | SSOException e) {
            throw new COTException("Cannot read circle of trust " + name + " in realm " + realm, e);
        }
    }

    /**
     * Only the in-memory membership changes and the circle name goes unchecked; the federation
     * library rejects an unknown circle and also adds the provider to the circle's trusted
     * providers.
     */
    public void addCircleOfTrustMember(String realm, String cotName, String protocol, String entityId)
            throws COTException {
        synchronized (CircleOfTrustManager.class) {
            memberships(realm, protocol, entityId).add(cotName);
        }
    }

    public void removeCircleOfTrustMember(String realm, String cotName, String protocol, String entityId)
            throws COTException {
        synchronized (CircleOfTrustManager.class) {
            memberships(realm, protocol, entityId).remove(cotName);
        }
    }

    public Set<String> getCirclesOfTrustOfProvider(String realm, String protocol, String entityId)
            throws COTException {
        synchronized (CircleOfTrustManager.class) {
            return new TreeSet<>(memberships(realm, protocol, entityId));
        }
    }

    static synchronized String protocolOf(String realm, String entityId) {
        for (String provider : providers().getOrDefault(realmKey(realm), Map.of()).keySet()) {
            int bar = provider.lastIndexOf('|');
            if (provider.substring(0, bar).equals(entityId)) {
                return provider.substring(bar + 1);
            }
        }
        return null;
    }

    private static Set<String> memberships(String realm, String protocol, String entityId) throws COTException {
        Set<String> cots = providers().getOrDefault(realmKey(realm), Map.of()).get(entityId + "|" + protocol);
        if (cots == null) {
            throw new COTException("No " + protocol + " entity provider " + entityId + " in realm " + realm);
        }
        return cots;
    }

    private static String realmKey(String realm) {
        return Realms.of(realm).asPath();
    }

    private static synchronized Map<String, Map<String, Set<String>>> providers() {
        if (providers == null) {
            providers = new HashMap<>();
            JsonValue seeded = Seed.data().get("cot").get("providers");
            if (seeded.isNotNull()) {
                for (String realm : seeded.keys()) {
                    Map<String, Set<String>> realmProviders = new LinkedHashMap<>();
                    for (JsonValue provider : seeded.get(realm)) {
                        String value = provider.asString();
                        if (value.lastIndexOf('|') <= 0) {
                            throw new IllegalStateException("Seed cot provider must be entityId|protocol: " + value);
                        }
                        realmProviders.put(value, new LinkedHashSet<>());
                    }
                    providers.put(realmKey(realm), realmProviders);
                }
            }
        }
        return providers;
    }
}
