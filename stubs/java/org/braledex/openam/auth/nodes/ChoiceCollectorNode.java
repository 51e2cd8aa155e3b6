/* Stand-in node type: lets the user pick one of the configured choices; each choice is an outcome. */
package org.braledex.openam.auth.nodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.security.auth.callback.ChoiceCallback;

import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.util.i18n.PreferredLocales;

public class ChoiceCollectorNode implements Node {
    private final List<String> choices;
    private final int defaultIndex;
    private final String prompt;

    public ChoiceCollectorNode(JsonValue config) {
        this.choices = new ArrayList<>(config.get("choices").defaultTo(Arrays.asList("Yes", "No")).asList(String.class));
        this.defaultIndex = Math.max(0, choices.indexOf(config.get("defaultChoice").defaultTo("Yes").asString()));
        this.prompt = config.get("prompt").defaultTo("Choice").asString();
    }

    @Override
    public Action process(TreeContext context) throws NodeProcessException {
        if (choices.isEmpty()) {
            throw new NodeProcessException("The choice collector has no choices");
        }
        Optional<int[]> picked = context.getCallback(ChoiceCallback.class).map(ChoiceCallback::getSelectedIndexes)
                .filter(indexes -> indexes.length == 1 && indexes[0] >= 0 && indexes[0] < choices.size());
        if (picked.isPresent()) {
            return Action.goTo(choices.get(picked.get()[0]));
        }
        return Action.send(new ChoiceCallback(prompt, choices.toArray(new String[0]), defaultIndex, false));
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) {
        List<OutcomeProvider.Outcome> outcomes = new ArrayList<>();
        choices.forEach(choice -> outcomes.add(new OutcomeProvider.Outcome(choice, choice)));
        return outcomes;
    }
}
