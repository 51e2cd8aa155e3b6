package org.braledex.openam.core.rest.authn.trees;

import org.braledex.http.protocol.Response;
import org.braledex.openam.auth.trees.engine.TreeResult;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;

/**
 * Interface for processing tree results
 */
public interface ProcessTreeResult {

    /**
     * Process the results of executing the tree for the given context to produce a response
     *
     * @param result Tree result
     * @param treeResultContext Tree result contextual information
     * @return An HTTP response for the given result
     * @throws RestAuthException If the tree could not be processed for this outcome
     */
    Response process(TreeResult result, TreeResultContext treeResultContext)
            throws RestAuthException;
}
