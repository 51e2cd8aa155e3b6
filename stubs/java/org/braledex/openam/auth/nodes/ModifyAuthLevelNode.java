/* Stand-in node type: raises the auth level in shared state. */
package org.braledex.openam.auth.nodes;

import java.util.Collections;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.InputState;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.OutputState;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.util.i18n.PreferredLocales;

public class ModifyAuthLevelNode implements Node {
    private final int increment;

    public ModifyAuthLevelNode(JsonValue config) {
        this.increment = config.get("authLevelIncrement").defaultTo(10).asInteger();
    }

    @Override
    public Action process(TreeContext context) {
        context.sharedState.put("authLevel", context.sharedState.get("authLevel").defaultTo(0).asInteger() + increment);
        return Action.goTo("outcome");
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) {
        return Collections.singletonList(NodeText.outcome(locales, getClass(), "outcome"));
    }

    @Override
    public InputState[] getInputs() {
        return new InputState[] {new InputState("authLevel", false)};
    }

    @Override
    public OutputState[] getOutputs() {
        return new OutputState[] {new OutputState("authLevel")};
    }
}
