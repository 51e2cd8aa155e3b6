/* Stand-in for the API descriptor library's model of the delete operation (plain data). */
package org.braledex.api.models;

import java.util.Map;

public final class Delete extends Model {
    private Delete(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder delete() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Delete build() {
            return new Delete(properties);
        }
    }
}
