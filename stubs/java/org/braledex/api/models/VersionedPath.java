/* Stand-in for the API descriptor library's model of the versions of one path (plain data). */
package org.braledex.api.models;

import java.util.Map;

public final class VersionedPath extends Model {
    public static final String UNVERSIONED = "";

    private VersionedPath(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder versionedPath() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder put(String version, Resource resource) {
            return set(version, resource);
        }

        public VersionedPath build() {
            return new VersionedPath(properties);
        }
    }
}
