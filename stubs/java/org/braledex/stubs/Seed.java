/*
 * Stand-in support: the seed data of the stand-in stores (realms, users, trees, ...), read once from the
 * JSON file named by the system property "seed.file" (default example/seed.json).
 */
package org.braledex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.braledex.json.JsonValue;

public final class Seed {
    private static JsonValue data;

    private Seed() {
    }

    public static synchronized JsonValue data() {
        if (data == null) {
            String file = System.getProperty("seed.file", "example/seed.json");
            try {
                data = new JsonValue(new ObjectMapper().readValue(new File(file), Object.class));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read seed file " + file, e);
            }
        }
        return data;
    }
}
