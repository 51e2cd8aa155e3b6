/* Stand-in for the HTTP library's form: URL query or form parameters, each name with a list of values. */
package org.braledex.http.protocol;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Form extends LinkedHashMap<String, List<String>> {
    private static final long serialVersionUID = 1L;

    public Form fromQueryString(String query) {
        if (query == null || query.isEmpty()) {
            return this;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return this;
    }

    public List<String> putSingle(String name, String value) {
        return put(name, new ArrayList<>(Collections.singletonList(value)));
    }

    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : entrySet()) {
            for (String value : entry.getValue()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
