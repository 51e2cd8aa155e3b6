/* Stand-in for the API descriptor library's model of the paths of an API (plain data). */
package org.braledex.api.models;

import java.util.Map;

public final class Paths extends Model {
    private Paths(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder paths() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder put(String path, VersionedPath versionedPath) {
            return set(path, versionedPath);
        }

        public Paths build() {
            return new Paths(properties);
        }
    }
}
