/* Stand-in for the utility library's URL-safe Base64 codec (no padding). */
package org.braledex.util.encode;

import java.util.Base64;

public final class Base64url {
    private Base64url() {
    }

    public static String encode(byte[] content) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(content);
    }
}
