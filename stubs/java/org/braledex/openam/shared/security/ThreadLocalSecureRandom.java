/* Stand-in for the server's per-thread secure random source. */
package org.braledex.openam.shared.security;

import java.security.SecureRandom;

public final class ThreadLocalSecureRandom {

    private static final ThreadLocal<SecureRandom> RANDOM = ThreadLocal.withInitial(SecureRandom::new);

    private ThreadLocalSecureRandom() {
    }

    public static byte[] nextBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.get().nextBytes(bytes);
        return bytes;
    }
}
