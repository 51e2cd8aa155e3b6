/* Stand-in node type: shows a message and asks the user to confirm it. */
package org.braledex.openam.auth.nodes;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.security.auth.callback.ConfirmationCallback;

import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.util.i18n.PreferredLocales;

public class MessageNode implements Node {
    private final String message;
    private final String yes;
    private final String no;

    public MessageNode(JsonValue config) {
        this.message = config.get("message").defaultTo("Continue?").asString();
        this.yes = config.get("yes").defaultTo("Yes").asString();
        this.no = config.get("no").defaultTo("No").asString();
    }

    @Override
    public Action process(TreeContext context) {
        Optional<Integer> picked = context.getCallback(ConfirmationCallback.class)
                .map(ConfirmationCallback::getSelectedIndex).filter(index -> index == 0 || index == 1);
        if (picked.isPresent()) {
            return Action.goTo(picked.get() == 0 ? "true" : "false");
        }
        return Action.send(new ConfirmationCallback(message, ConfirmationCallback.INFORMATION, new String[] {yes, no},
                0));
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) {
        return Arrays.asList(new OutcomeProvider.Outcome("true", yes), new OutcomeProvider.Outcome("false", no));
    }
}
