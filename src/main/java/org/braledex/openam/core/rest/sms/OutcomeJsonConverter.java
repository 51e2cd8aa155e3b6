package org.braledex.openam.core.rest.sms;

import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.OutcomeProvider;

/**
 * Converts an outcome to a JSON representation.
 */
public class OutcomeJsonConverter {

    /**
     * Converts one outcome into a JSON representation.
     * @param outcome Outcome to convert
     * @return JSON representation
     */
    public Object toJson(OutcomeProvider.Outcome outcome) {
        // Only the ID and display name are written out; other fields of the outcome are left out.
        return JsonValue.object(
                JsonValue.field("id", outcome.id),
                JsonValue.field("displayName", outcome.displayName)
        );
    }
}
