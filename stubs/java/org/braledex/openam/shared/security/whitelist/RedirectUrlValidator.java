/*
 * Stand-in for the server's redirect URL validation: the goto / gotoOnFail parameters of a login request are used
 * only when they are relative, same-origin, or listed in the realm's valid goto resources; otherwise the default.
 */
package org.braledex.openam.shared.security.whitelist;

import com.sun.identity.authentication.config.AuthServiceConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.services.baseurl.BaseURLProviderFactory;
import org.braledex.openam.sm.config.ConsoleConfigHandler;

public class RedirectUrlValidator<T> {

    private final ConsoleConfigHandler configHandler;
    private final BaseURLProviderFactory baseURLProviderFactory;

    @Inject
    public RedirectUrlValidator(ConsoleConfigHandler configHandler, BaseURLProviderFactory baseURLProviderFactory) {
        this.configHandler = configHandler;
        this.baseURLProviderFactory = baseURLProviderFactory;
    }

    public String getGotoRedirectUrl(T realm, String defaultUrl, HttpServletRequest request) {
        return choose(realm, request == null ? null : request.getParameter("goto"), defaultUrl, request);
    }

    public String getGotoOnFailRedirectUrl(T realm, String defaultUrl, HttpServletRequest request) {
        return choose(realm, request == null ? null : request.getParameter("gotoOnFail"), defaultUrl, request);
    }

    private boolean isRedirectUrlValid(T realm, String url, HttpServletRequest request) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (!uri.isAbsolute()) {
            return uri.getRawAuthority() == null && url.startsWith("/") && !url.startsWith("//");
        }
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String realmName = String.valueOf(realm);
        if (request != null) {
            String root = baseURLProviderFactory.get(Realms.of(realmName).asPath()).getRootURL(request);
            URI own = URI.create(root);
            if (own.getHost().equalsIgnoreCase(uri.getHost()) && port(own) == port(uri)) {
                return true;
            }
        }
        Set<String> allowed = configHandler.getConfig(realmName, AuthServiceConfig.Builder.class)
                .getValidGotoResources();
        for (String pattern : allowed) {
            if (pattern.endsWith("*") ? url.startsWith(pattern.substring(0, pattern.length() - 1))
                    : url.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    private String choose(T realm, String url, String defaultUrl, HttpServletRequest request) {
        if (url == null || url.isEmpty()) {
            return defaultUrl;
        }
        return isRedirectUrlValid(realm, url, request) ? url : defaultUrl;
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
