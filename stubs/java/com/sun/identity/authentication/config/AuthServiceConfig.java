/*
 * Stand-in for the server's realm authentication settings: read from the realm's iPlanetAMAuthService configuration
 * (through ConsoleConfigHandler), defaults where an attribute has no value.
 */
package com.sun.identity.authentication.config;

import com.iplanet.dpro.session.SessionCategory;
import com.sun.identity.shared.datastruct.CollectionHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.openam.sm.config.ConsoleConfigHandler;

public final class AuthServiceConfig {

    private final Map<String, Set<String>> attributes;

    private AuthServiceConfig(Map<String, Set<String>> attributes) {
        this.attributes = new HashMap<>(attributes);
    }

    public String getLoginTree() {
        return string("iplanet-am-auth-login-tree", "Login");
    }

    public int getMaxDurationInMinutes() {
        return number("iplanet-am-auth-authentication-max-duration", 5);
    }

    public long getSuspendedAuthSessionTimeoutInMinutes() {
        return number("iplanet-am-auth-suspended-authentication-timeout", 5);
    }

    public String getExternalLoginPageUrl() {
        return CollectionHelper.getMapAttr(attributes, "iplanet-am-auth-external-login-page-url");
    }

    public boolean isWhitelistingEnabled() {
        return CollectionHelper.getBooleanMapAttr(attributes, "iplanet-am-auth-whitelisting-enabled", false);
    }

    public Optional<SessionCategory> getCategory() {
        return Optional.ofNullable(SessionCategory.fromConfig(
                CollectionHelper.getMapAttr(attributes, "iplanet-am-auth-session-store")));
    }

    public boolean isLockoutEnabled() {
        return CollectionHelper.getBooleanMapAttr(attributes, "iplanet-am-auth-login-failure-lockout-mode", false);
    }

    public int getLockoutFailureCount() {
        return number("iplanet-am-auth-login-failure-count", 5);
    }

    public int getLockoutFailureDurationInMinutes() {
        return number("iplanet-am-auth-login-failure-duration", 300);
    }

    public int getLockoutDurationInMinutes() {
        return number("iplanet-am-auth-lockout-duration", 0);
    }

    public int getLockoutWarnUserCount() {
        return number("iplanet-am-auth-lockout-warn-user", 2);
    }

    public Set<String> getValidGotoResources() {
        Set<String> values = attributes.get("iplanet-am-auth-valid-goto-resources");
        return values == null ? Collections.emptySet() : new LinkedHashSet<>(values);
    }

    private String string(String name, String defaultValue) {
        String value = CollectionHelper.getMapAttr(attributes, name);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private int number(String name, int defaultValue) {
        try {
            return Integer.parseInt(string(name, Integer.toString(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static final class Builder implements ConsoleConfigHandler.ConfigBuilder<AuthServiceConfig> {

        @Override
        public String getServiceName() {
            return "iPlanetAMAuthService";
        }

        @Override
        public AuthServiceConfig build(Map<String, Set<String>> attributes) {
            return new AuthServiceConfig(attributes);
        }
    }
}
