/* Stand-in for the HTTP library's mutable URI: a URI whose parts (here the query) can be replaced. */
package org.braledex.http;

import java.net.URI;
import java.net.URISyntaxException;

public final class MutableUri {
    private URI uri;

    public MutableUri(String uri) throws URISyntaxException {
        this.uri = new URI(uri);
    }

    public String getRawQuery() {
        return uri.getRawQuery();
    }

    public void setRawQuery(String rawQuery) throws URISyntaxException {
        StringBuilder sb = new StringBuilder();
        if (uri.getScheme() != null) {
            sb.append(uri.getScheme()).append(':');
        }
        if (uri.getRawAuthority() != null) {
            sb.append("//").append(uri.getRawAuthority());
        }
        if (uri.getRawPath() != null) {
            sb.append(uri.getRawPath());
        }
        if (rawQuery != null && !rawQuery.isEmpty()) {
            sb.append('?').append(rawQuery);
        }
        if (uri.getRawFragment() != null) {
            sb.append('#').append(uri.getRawFragment());
        }
        this.uri = new URI(sb.toString());
    }

    public URI asURI() {
        return uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
