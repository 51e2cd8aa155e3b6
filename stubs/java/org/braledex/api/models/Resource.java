/* Stand-in for the API descriptor library's model of a resource and its operations (plain data). */
package org.braledex.api.models;

import java.util.Arrays;
import java.util.Map;

import org.braledex.util.i18n.LocalizableString;

public final class Resource extends Model {
    private Resource(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder resource() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder title(LocalizableString value) {
            return set("title", value);
        }

        public Builder description(LocalizableString value) {
            return set("description", value);
        }

        public Builder parameters(Parameter... value) {
            return set("parameters", Arrays.asList(value));
        }

        public Builder mvccSupported(boolean value) {
            return set("mvccSupported", value);
        }

        public Builder items(Items value) {
            return set("items", value);
        }

        public Builder resourceSchema(Schema value) {
            return set("resourceSchema", value);
        }

        public Builder query(Query value) {
            return add("query", value);
        }

        public Builder action(Action value) {
            return add("action", value);
        }

        public Resource build() {
            return new Resource(properties);
        }
    }
}
