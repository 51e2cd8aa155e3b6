/*
 * Stand-in for the server's account lockout: counts failed logins per user and realm in memory and locks the account
 * after the realm's configured number of failures (settings from the realm's AuthServiceConfig).
 */
package com.sun.identity.authentication.service;

import com.sun.identity.authentication.config.AuthServiceConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.config.ConsoleConfigHandler;
import org.braledex.openam.utils.Time;

public final class AMAccountLockout {

    private final AuthServiceConfig config;
    private final Map<String, Record> records;
    private final String realmKey;

    private AMAccountLockout(AuthServiceConfig config, Map<String, Record> records, Realm realm) {
        this.config = config;
        this.records = records;
        this.realmKey = realm.asPath().toLowerCase() + "|";
    }

    public boolean isLockoutEnabled() {
        return config.isLockoutEnabled();
    }

    public void invalidPasswd(String username) {
        if (username == null) {
            return;
        }
        Record record = records.computeIfAbsent(key(username), k -> new Record());
        long now = Time.currentTimeMillis();
        synchronized (record) {
            long window = TimeUnit.MINUTES.toMillis(config.getLockoutFailureDurationInMinutes());
            while (!record.failures.isEmpty() && record.failures.peekFirst() < now - window) {
                record.failures.pollFirst();
            }
            record.failures.addLast(now);
            if (record.failures.size() >= config.getLockoutFailureCount()) {
                int duration = config.getLockoutDurationInMinutes();
                record.lockedUntil = duration <= 0 ? Long.MAX_VALUE : now + TimeUnit.MINUTES.toMillis(duration);
            }
        }
    }

    public boolean isAccountLocked(String username) {
        Record record = username == null ? null : records.get(key(username));
        if (record == null) {
            return false;
        }
        synchronized (record) {
            return record.lockedUntil > Time.currentTimeMillis();
        }
    }

    public String getWarnUserWarning(String username, Locale locale) {
        if (isAccountLocked(username)) {
            return getLockedUserWarning(username, locale);
        }
        Record record = username == null ? null : records.get(key(username));
        int failures;
        if (record == null) {
            failures = 0;
        } else {
            synchronized (record) {
                failures = record.failures.size();
            }
        }
        int left = config.getLockoutFailureCount() - failures;
        int warnAt = config.getLockoutWarnUserCount();
        if (failures == 0 || warnAt <= 0 || left > warnAt) {
            return null;
        }
        return "Warning: " + left + " more failed login attempt" + (left == 1 ? "" : "s")
                + " will lock your account.";
    }

    public String getLockedUserWarning(String username, Locale locale) {
        return isAccountLocked(username) ? "Your account has been locked." : null;
    }

    public void resetPasswdLockout(String username, boolean resetDuration) {
        Record record = username == null ? null : records.get(key(username));
        if (record != null) {
            synchronized (record) {
                record.failures.clear();
                if (resetDuration) {
                    record.lockedUntil = 0;
                }
            }
        }
    }

    private String key(String username) {
        return realmKey + username.toLowerCase();
    }

    private static final class Record {
        final Deque<Long> failures = new ArrayDeque<>();
        long lockedUntil;
    }

    public interface Factory {

        AMAccountLockout create(Realm realm);
    }

    @Singleton
    public static final class DefaultFactory implements Factory {

        private final ConsoleConfigHandler configHandler;
        private final Map<String, Record> records = new ConcurrentHashMap<>();

        @Inject
        public DefaultFactory(ConsoleConfigHandler configHandler) {
            this.configHandler = configHandler;
        }

        @Override
        public AMAccountLockout create(Realm realm) {
            return new AMAccountLockout(configHandler.getConfig(realm.asPath(), AuthServiceConfig.Builder.class),
                    records, realm);
        }
    }
}
