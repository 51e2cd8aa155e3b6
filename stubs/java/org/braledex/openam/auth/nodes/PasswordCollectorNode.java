/* Stand-in node type: asks for the password and puts it into transient state. */
package org.braledex.openam.auth.nodes;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.security.auth.callback.PasswordCallback;

import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.OutputState;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.util.i18n.PreferredLocales;

public class PasswordCollectorNode implements Node {

    @Override
    public Action process(TreeContext context) {
        Optional<char[]> password = context.getCallback(PasswordCallback.class).map(PasswordCallback::getPassword)
                .filter(p -> p.length > 0);
        if (password.isPresent()) {
            context.transientState.put("password", new String(password.get()));
            return Action.goTo("outcome");
        }
        return Action.send(new PasswordCallback(NodeText.get(context.request.locales, getClass(), "prompt"), false));
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) {
        return Collections.singletonList(NodeText.outcome(locales, getClass(), "outcome"));
    }

    @Override
    public OutputState[] getOutputs() {
        return new OutputState[] {new OutputState("password")};
    }
}
