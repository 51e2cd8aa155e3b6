/* Stand-in for the API descriptor library's model of a whole API description (plain data). */
package org.braledex.api.models;

import java.util.Map;

public final class ApiDescription extends Model {
    private ApiDescription(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder apiDescription() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder id(String value) {
            return set("id", value);
        }

        public Builder version(String value) {
            return set("version", value);
        }

        public Builder paths(Paths value) {
            return set("paths", value);
        }

        public ApiDescription build() {
            return new ApiDescription(properties);
        }
    }
}
