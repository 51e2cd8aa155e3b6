/* Stand-in for the server's token restriction factory: restrictions to and from their string form "value:<id>". */
package com.iplanet.dpro.session;

public final class TokenRestrictionFactory {

    private static final String PREFIX = "value:";

    private TokenRestrictionFactory() {
    }

    public static TokenRestriction unmarshal(String data) throws SessionException {
        if (data == null || !data.startsWith(PREFIX) || data.length() == PREFIX.length()) {
            throw new SessionException("Not a token restriction: " + data);
        }
        return new TokenRestriction(data.substring(PREFIX.length()));
    }
}
