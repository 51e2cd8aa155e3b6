/* Stand-in for the federation library's circle of trust helpers. */
package com.sun.identity.cot;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class COTUtils {

    private COTUtils() {
    }

    public static Map<String, Set<String>> trustedProviderSetToProtocolMap(Set<String> trustedProviders,
            String realm) {
        Map<String, Set<String>> byProtocol = new LinkedHashMap<>();
        for (String provider : trustedProviders) {
            int bar = provider.lastIndexOf('|');
            String entityId = bar < 0 ? provider : provider.substring(0, bar);
            String protocol = bar >= 0 ? provider.substring(bar + 1) : CircleOfTrustManager.protocolOf(realm, entityId);
            byProtocol.computeIfAbsent(protocol == null ? "" : protocol, p -> new LinkedHashSet<>()).add(entityId);
        }
        return byProtocol;
    }
}
