/* Stand-in for the tree engine's node API: one step of an authentication tree. */
package org.braledex.openam.auth.node.api;

import java.util.List;

import org.braledex.util.i18n.PreferredLocales;

public interface Node {

    Action process(TreeContext context) throws NodeProcessException;

    List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) throws NodeProcessException;

    default InputState[] getInputs() {
        return new InputState[0];
    }

    default OutputState[] getOutputs() {
        return new OutputState[0];
    }
}
