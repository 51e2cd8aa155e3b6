/* Stand-in for the API descriptor library's model of the update operation (plain data). */
package org.braledex.api.models;

import java.util.Map;

public final class Update extends Model {
    private Update(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder update() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Update build() {
            return new Update(properties);
        }
    }
}
