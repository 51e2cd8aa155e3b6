/* Stand-in for the federation library's circle of trust description: its name, realm and trusted providers. */
package com.sun.identity.cot;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CircleOfTrustDescriptor {
    private final String name;
    private final String realm;
    private final Set<String> trustedProviders;

    CircleOfTrustDescriptor(String name, String realm, Set<String> trustedProviders) {
        this.name = name;
        this.realm = realm;
        this.trustedProviders = Collections.unmodifiableSet(new LinkedHashSet<>(trustedProviders));
    }

    public String getCircleOfTrustName() {
        return name;
    }

    public String getCircleOfTrustRealm() {
        return realm;
    }

    public Set<String> getTrustedProviders() {
        return trustedProviders;
    }
}
