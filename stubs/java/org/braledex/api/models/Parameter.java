/* Stand-in for the API descriptor library's model of a request parameter (plain data). */
package org.braledex.api.models;

import java.util.Map;

import org.braledex.api.enums.ParameterSource;

public final class Parameter extends Model {
    private Parameter(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder parameter() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder name(String value) {
            return set("name", value);
        }

        public Builder type(String value) {
            return set("type", value);
        }

        public Builder source(ParameterSource value) {
            return set("source", value);
        }

        public Parameter build() {
            return new Parameter(properties);
        }
    }
}
