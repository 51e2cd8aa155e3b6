/* Stand-in for the server's redirect callback: asks the client to go to a URL (and come back to resume). */
package com.sun.identity.authentication.spi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;

public class RedirectCallback implements Callback {

    private final String redirectUrl;
    private final Map<String, String> redirectData;
    private final String method;

    public RedirectCallback(String redirectUrl, Map<String, String> redirectData, String method) {
        this.redirectUrl = redirectUrl;
        this.redirectData = redirectData == null ? Collections.emptyMap() : new LinkedHashMap<>(redirectData);
        this.method = method;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public Map<String, String> getRedirectData() {
        return Collections.unmodifiableMap(redirectData);
    }

    public String getMethod() {
        return method;
    }
}
