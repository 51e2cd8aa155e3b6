/*
 * Stand-in for the SMS validator of a tree's node values. The tree provider only uses its simple name, to leave the
 * validator entry of the tree schema out of the required attributes.
 */
package org.braledex.openam.auth.nodes.framework.validators;

public final class NodeValueValidator {

    private NodeValueValidator() {
    }
}
