/* Stand-in for the API descriptor library's model of the create operation (plain data). */
package org.braledex.api.models;

import java.util.Map;

import org.braledex.api.enums.CreateMode;

public final class Create extends Model {
    private Create(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder mode(CreateMode value) {
            return set("mode", value);
        }

        public Create build() {
            return new Create(properties);
        }
    }
}
