/* Stand-in node type: suspends the tree until the user follows the resume link. */
package org.braledex.openam.auth.nodes;

import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.TextOutputCallback;

import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.util.i18n.PreferredLocales;

public class SuspendNode implements Node {
    private final String message;

    public SuspendNode(JsonValue config) {
        this.message = config.get("message").defaultTo("Follow the link to resume: {0}").asString();
    }

    @Override
    public Action process(TreeContext context) {
        if (context.resumedFromSuspend) {
            return Action.goTo("outcome");
        }
        return Action.suspend(uri -> new TextOutputCallback(TextOutputCallback.INFORMATION,
                message.replace("{0}", uri.toString())));
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) {
        return Collections.singletonList(NodeText.outcome(locales, getClass(), "outcome"));
    }
}
