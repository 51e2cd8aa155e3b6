/* Stand-in for the API descriptor library's model of a JSON schema (plain data). */
package org.braledex.api.models;

import java.util.Map;

import org.braledex.json.JsonValue;

public final class Schema extends Model {
    private Schema(Map<String, Object> properties) {
        super(properties);
    }

    public JsonValue getSchema() {
        return (JsonValue) get("schema");
    }

    public static Builder schema() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder schema(JsonValue value) {
            return set("schema", value);
        }

        public Schema build() {
            return new Schema(properties);
        }
    }
}
