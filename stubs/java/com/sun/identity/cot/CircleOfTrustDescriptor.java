/* Stand-in for the federation library's circle of trust description: its trusted providers. */
package com.sun.identity.cot;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CircleOfTrustDescriptor {
    private final Set<String> trustedProviders;

    CircleOfTrustDescriptor(Set<String> trustedProviders) {
        this.trustedProviders = Collections.unmodifiableSet(new LinkedHashSet<>(trustedProviders));
    }

    // As stored: "entityId|protocol".
    public Set<String> getTrustedProviders() {
        return trustedProviders;
    }
}
