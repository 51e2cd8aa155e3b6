package org.braledex.openam.core.rest.devices;

import com.iplanet.am.util.SystemProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** How recovery codes of registered devices are stored, chosen for the server by {@value #STORAGE_PROPERTY}. */
public enum RecoveryCodeStorage {
    /** Recovery codes are stored as given; the device endpoints then also check how the caller authenticated. */
    LEGACY_UNPROTECTED,
    /** Recovery codes are stored protected; the default. */
    PROTECTED;

    /** The setting naming the storage kind ({@code LEGACY_UNPROTECTED} or {@code PROTECTED}, any case). */
    public static final String STORAGE_PROPERTY = "org.braledex.openam.devices.recoveryCodeStorage";

    private static final Logger logger = LoggerFactory.getLogger(RecoveryCodeStorage.class);

    /** The storage kind of this server, read on every call; blank or unknown values give {@link #PROTECTED}. */
    public static RecoveryCodeStorage getSystemStorage() {
        // The setting is read on every call, so a change takes effect on the next call without a
        // restart.
        String value = SystemProperties.get(STORAGE_PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return PROTECTED;
        }
        for (RecoveryCodeStorage storage : values()) {
            // The value is trimmed and compared ignoring case, so " protected " selects PROTECTED.
            if (storage.name().equalsIgnoreCase(value.trim())) {
                return storage;
            }
        }
        // An unknown value falls back to PROTECTED rather than failing, and a warning is logged on
        // each call.
        logger.warn("Unknown recovery code storage '{}', using {}", value, PROTECTED);
        return PROTECTED;
    }
}
