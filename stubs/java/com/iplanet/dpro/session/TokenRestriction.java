/*
 * Stand-in for the server's token restriction: a restricted token id is usable only by a caller that satisfies the
 * restriction (here: the caller's identity, such as an agent DN or a client address, equals the restriction value).
 */
package com.iplanet.dpro.session;

import java.util.Objects;

public final class TokenRestriction {

    private final String value;

    public TokenRestriction(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public boolean isSatisfied(Object context) {
        return context != null && value.equalsIgnoreCase(String.valueOf(context));
    }
}
