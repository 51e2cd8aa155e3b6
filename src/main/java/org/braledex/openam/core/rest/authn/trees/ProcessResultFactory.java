package org.braledex.openam.core.rest.authn.trees;

import java.util.Map;

import javax.inject.Inject;

import org.braledex.openam.auth.trees.engine.Outcome;
import org.braledex.util.Reject;

/**
 * Factory for process tree result implementations
 */
class ProcessResultFactory {

    private final Map<Outcome, ProcessTreeResult> processResults;

    @Inject
    ProcessResultFactory(Map<Outcome, ProcessTreeResult> processResults) {
        this.processResults = processResults;
    }

    /**
     * Get the result processor for the given outcome
     *
     * @param outcome The tree outcome
     * @return The matching processor
     */
    ProcessTreeResult get(Outcome outcome) {
        // A null outcome is rejected. An outcome with no bound processor throws
        // IllegalStateException instead of returning null.
        Reject.ifNull(outcome);
        if (!processResults.containsKey(outcome)) {
            throw new IllegalStateException("The outcome + "
                    + outcome.name() + " is not bind to a class implementing " + ProcessTreeResult.class);
        }
        return processResults.get(outcome);
    }
}
