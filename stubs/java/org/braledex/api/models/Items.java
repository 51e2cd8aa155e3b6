/* Stand-in for the API descriptor library's model of the items (instances) of a collection (plain data). */
package org.braledex.api.models;

import java.util.Map;

public final class Items extends Model {
    private Items(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder items() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder pathParameter(Parameter value) {
            return set("pathParameter", value);
        }

        public Builder create(Create value) {
            return set("create", value);
        }

        public Builder read(Read value) {
            return set("read", value);
        }

        public Builder update(Update value) {
            return set("update", value);
        }

        public Builder delete(Delete value) {
            return set("delete", value);
        }

        public Builder action(Action value) {
            return add("action", value);
        }

        public Items build() {
            return new Items(properties);
        }
    }
}
