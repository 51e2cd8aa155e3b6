/* Stand-in for the API descriptor library's model of an action of a resource (plain data). */
package org.braledex.api.models;

import java.util.Map;

import org.braledex.util.i18n.LocalizableString;

public final class Action extends Model {
    private Action(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder action() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder name(String value) {
            return set("name", value);
        }

        public Builder description(LocalizableString value) {
            return set("description", value);
        }

        public Builder request(Schema value) {
            return set("request", value);
        }

        public Builder response(Schema value) {
            return set("response", value);
        }

        public Action build() {
            return new Action(properties);
        }
    }
}
