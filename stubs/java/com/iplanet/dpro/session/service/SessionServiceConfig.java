/*
 * Stand-in for the server's session service configuration: session times and quota, read from the seed section
 * "sessions" ({maxSessionTime, maxIdleTime, maxCachingTime (minutes), quota, superUser}).
 */
package com.iplanet.dpro.session.service;

import com.iplanet.sso.SSOException;
import com.sun.identity.idm.IdRepoException;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.braledex.am.config.Identity;
import org.braledex.json.JsonValue;
import org.braledex.stubs.Seed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SessionServiceConfig {

    private static final Logger logger = LoggerFactory.getLogger(SessionServiceConfig.class);
    private final JsonValue config;

    public SessionServiceConfig() {
        JsonValue section;
        try {
            section = Seed.data().get("sessions");
        } catch (RuntimeException e) {
            logger.warn("No seed data for sessions, using defaults", e);
            section = new JsonValue(null);
        }
        this.config = section.isNull() ? JsonValue.json(JsonValue.object()) : section;
    }

    /**
     * The identity argument is ignored in this stub, so every identity gets the same seeded or
     * default times (120, 30 and 3 minutes when unset), unlike the server, which reads the session
     * attributes set for that identity.
     */
    public IdentitySessionConfig getIdentityConfig(Identity identity) throws IdRepoException, SSOException {
        return new IdentitySessionConfig(number("maxSessionTime", 120), number("maxIdleTime", 30),
                number("maxCachingTime", 3));
    }

    public int getSessionQuota() {
        return (int) number("quota", 0);
    }

    public String getSuperUser() {
        return config.get("superUser").defaultTo("amAdmin").asString();
    }

    private long number(String key, long defaultValue) {
        JsonValue value = config.get(key);
        return value.isNumber() ? value.asNumber().longValue() : defaultValue;
    }

    public static final class IdentitySessionConfig {
        private final long maxSessionTime;
        private final long maxIdleTime;
        private final long maxCachingTime;

        IdentitySessionConfig(long maxSessionTime, long maxIdleTime, long maxCachingTime) {
            this.maxSessionTime = maxSessionTime;
            this.maxIdleTime = maxIdleTime;
            this.maxCachingTime = maxCachingTime;
        }

        public long getMaxSessionTime(TimeUnit unit) {
            return unit.convert(maxSessionTime, TimeUnit.MINUTES);
        }

        public long getMaxIdleTime(TimeUnit unit) {
            return unit.convert(maxIdleTime, TimeUnit.MINUTES);
        }

        public long getMaxCachingTime(TimeUnit unit) {
            return unit.convert(maxCachingTime, TimeUnit.MINUTES);
        }
    }
}
