/* Stand-in for the HTTP library's request: the HTTP request being served (method, URI, headers, entity). */
package org.braledex.http.protocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Request {
    private String method;
    private URI uri;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Object entity;

    public Request setMethod(String method) {
        this.method = method;
        return this;
    }

    public Request setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public Request addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }

    public Request setEntity(Object entity) {
        this.entity = entity;
        return this;
    }

    @Override
    public String toString() {
        return method + " " + uri + " " + headers.keySet() + (entity == null ? "" : " with entity");
    }
}
