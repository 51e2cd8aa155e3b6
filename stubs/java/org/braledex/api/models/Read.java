/* Stand-in for the API descriptor library's model of the read operation (plain data). */
package org.braledex.api.models;

import java.util.Map;

public final class Read extends Model {
    private Read(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder read() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Read build() {
            return new Read(properties);
        }
    }
}
