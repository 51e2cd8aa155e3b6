/* Stand-in for the tree engine: how one step of a tree ended. */
package org.braledex.openam.auth.trees.engine;

public enum Outcome {
    SUCCESS,
    FAILURE,
    NEED_INPUT,
    SUSPENDED
}
