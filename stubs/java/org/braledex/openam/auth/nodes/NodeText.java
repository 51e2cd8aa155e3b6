/* Stand-in support for the stand-in node types: their texts (prompts, outcome names) from one bundle per type. */
package org.braledex.openam.auth.nodes;

import java.util.ResourceBundle;

import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.util.i18n.PreferredLocales;

final class NodeText {

    private NodeText() {
    }

    static String get(PreferredLocales locales, Class<?> nodeType, String key) {
        ResourceBundle bundle = (locales == null ? new PreferredLocales() : locales).getBundleInPreferredLocale(
                NodeText.class.getPackage().getName() + "." + nodeType.getSimpleName(),
                NodeText.class.getClassLoader());
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    static OutcomeProvider.Outcome outcome(PreferredLocales locales, Class<?> nodeType, String id) {
        return new OutcomeProvider.Outcome(id, get(locales, nodeType, "outcome." + id));
    }
}
