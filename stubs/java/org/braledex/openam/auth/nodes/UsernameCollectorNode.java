/* Stand-in node type: asks for the user name and puts it into shared state. */
package org.braledex.openam.auth.nodes;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.security.auth.callback.NameCallback;

import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.OutputState;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.util.i18n.PreferredLocales;

public class UsernameCollectorNode implements Node {

    @Override
    public Action process(TreeContext context) {
        Optional<String> name = context.getCallback(NameCallback.class).map(NameCallback::getName)
                .map(String::trim).filter(n -> !n.isEmpty());
        if (name.isPresent()) {
            context.sharedState.put("username", name.get());
            return Action.goTo("outcome");
        }
        return Action.send(new NameCallback(NodeText.get(context.request.locales, getClass(), "prompt")));
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) {
        return Collections.singletonList(NodeText.outcome(locales, getClass(), "outcome"));
    }

    @Override
    public OutputState[] getOutputs() {
        return new OutputState[] {new OutputState("username")};
    }
}
