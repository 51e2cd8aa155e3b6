/* Stand-in for the tree engine's node API: lists the outcomes of a node type for a given node config. */
package org.braledex.openam.auth.node.api;

import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.util.i18n.PreferredLocales;

public interface OutcomeProvider {

    List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) throws NodeProcessException;

    final class Outcome {
        public final String id;
        public final String displayName;

        public Outcome(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }
}
