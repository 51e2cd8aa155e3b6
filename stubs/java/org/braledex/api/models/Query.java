/* Stand-in for the API descriptor library's model of the query operation (plain data). */
package org.braledex.api.models;

import java.util.Arrays;
import java.util.Map;

import org.braledex.api.enums.QueryType;
import org.braledex.util.i18n.LocalizableString;

public final class Query extends Model {
    private Query(Map<String, Object> properties) {
        super(properties);
    }

    public static Builder query() {
        return new Builder();
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        public Builder type(QueryType value) {
            return set("type", value);
        }

        public Builder description(LocalizableString value) {
            return set("description", value);
        }

        public Builder queryableFields(String... values) {
            return set("queryableFields", Arrays.asList(values));
        }

        public Query build() {
            return new Query(properties);
        }
    }
}
