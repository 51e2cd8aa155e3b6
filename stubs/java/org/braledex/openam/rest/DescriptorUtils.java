/* Stand-in for the server's API descriptor helpers: loads a JSON schema file that sits beside a class. */
package org.braledex.openam.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.braledex.api.models.Schema;
import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;

public final class DescriptorUtils {

    private DescriptorUtils() {
    }

    public static Schema fromResource(String resource, Class<?> type) {
        try (InputStream in = type.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing schema resource " + resource + " beside " + type.getName());
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return Schema.schema().schema(JsonValue.json(Json.readJson(text))).build();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read schema resource " + resource, e);
        }
    }
}
