/* Stand-in for the HTTP library's JSON reader/writer, over Jackson (a JsonValue anywhere is written as its content). */
package org.braledex.http.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class Json {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    public static Object readJson(String json) throws IOException {
        return json == null ? null : MAPPER.readValue(json, Object.class);
    }

    public static byte[] writeJson(Object object) throws IOException {
        return MAPPER.writeValueAsBytes(object);
    }
}
