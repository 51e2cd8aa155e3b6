/* Stand-in for the authorization filter library's decision: permitted, or denied with a reason. */
package org.braledex.authz.filter.api;

public final class AuthorizationResult {
    private final boolean authorized;
    private final String reason;

    private AuthorizationResult(boolean authorized, String reason) {
        this.authorized = authorized;
        this.reason = reason;
    }

    public static AuthorizationResult accessPermitted() {
        return new AuthorizationResult(true, null);
    }

    public static AuthorizationResult accessDenied(String reason) {
        return new AuthorizationResult(false, reason);
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getReason() {
        return reason;
    }
}
