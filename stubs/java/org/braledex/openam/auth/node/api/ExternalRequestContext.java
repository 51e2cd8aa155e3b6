/* Stand-in for the tree engine's node API: the parts of the HTTP request a node may look at. */
package org.braledex.openam.auth.node.api;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.common.collect.ListMultimap;
import org.braledex.util.i18n.PreferredLocales;

public final class ExternalRequestContext {
    public final ListMultimap<String, String> headers;
    public final Map<String, String> cookies;
    public final PreferredLocales locales;
    public final String clientIp;
    public final String hostName;
    public final String ssoTokenId;
    public final Map<String, String[]> parameters;
    public final String serverUrl;
    public final HttpServletRequest servletRequest;
    public final HttpServletResponse servletResponse;

    private ExternalRequestContext(Builder b) {
        this.headers = b.headers;
        this.cookies = b.cookies;
        this.locales = b.locales;
        this.clientIp = b.clientIp;
        this.hostName = b.hostName;
        this.ssoTokenId = b.ssoTokenId;
        this.parameters = b.parameters;
        this.serverUrl = b.serverUrl;
        this.servletRequest = b.servletRequest;
        this.servletResponse = b.servletResponse;
    }

    public static final class Builder {
        private ListMultimap<String, String> headers;
        private Map<String, String> cookies;
        private PreferredLocales locales;
        private String clientIp;
        private String hostName;
        private String ssoTokenId;
        private Map<String, String[]> parameters;
        private String serverUrl;
        private HttpServletRequest servletRequest;
        private HttpServletResponse servletResponse;

        public Builder headers(ListMultimap<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder cookies(Map<String, String> cookies) {
            this.cookies = cookies;
            return this;
        }

        public Builder locales(PreferredLocales locales) {
            this.locales = locales;
            return this;
        }

        public Builder clientIp(String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        public Builder hostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder ssoTokenId(String ssoTokenId) {
            this.ssoTokenId = ssoTokenId;
            return this;
        }

        public Builder parameters(Map<String, String[]> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder servletRequest(HttpServletRequest servletRequest) {
            this.servletRequest = servletRequest;
            return this;
        }

        public Builder servletResponse(HttpServletResponse servletResponse) {
            this.servletResponse = servletResponse;
            return this;
        }

        public ExternalRequestContext build() {
            return new ExternalRequestContext(this);
        }
    }
}
