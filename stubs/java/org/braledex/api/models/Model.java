/* Stand-in support for the API descriptor library's models: each model is plain data, a map of named properties. */
package org.braledex.api.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class Model {
    private final Map<String, Object> properties;

    Model(Map<String, Object> properties) {
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    Object get(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }

    abstract static class AbstractBuilder<B> {
        final Map<String, Object> properties = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        B set(String name, Object value) {
            properties.put(name, value);
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        B add(String name, Object value) {
            ((List<Object>) properties.computeIfAbsent(name, k -> new ArrayList<>())).add(value);
            return (B) this;
        }
    }
}
