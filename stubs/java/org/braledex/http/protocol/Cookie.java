/* Stand-in for the HTTP library's cookie: name, value and attributes, with fluent setters. */
package org.braledex.http.protocol;

import java.util.Date;

public class Cookie {
    private String name;
    private String value;
    private String path;
    private String domain;
    private Date expires;
    private Boolean secure;
    private Boolean httpOnly;

    public String getName() {
        return name;
    }

    public Cookie setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Cookie setValue(String value) {
        this.value = value;
        return this;
    }

    public String getPath() {
        return path;
    }

    public Cookie setPath(String path) {
        this.path = path;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public Cookie setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public Date getExpires() {
        return expires;
    }

    public Cookie setExpires(Date expires) {
        this.expires = expires;
        return this;
    }

    public Boolean isSecure() {
        return secure;
    }

    public Cookie setSecure(Boolean secure) {
        this.secure = secure;
        return this;
    }

    public Boolean isHttpOnly() {
        return httpOnly;
    }

    public Cookie setHttpOnly(Boolean httpOnly) {
        this.httpOnly = httpOnly;
        return this;
    }
}
