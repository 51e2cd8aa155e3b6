/* Stand-in for the tree engine's node API: a state key that a node reads. */
package org.braledex.openam.auth.node.api;

import java.util.Objects;

public final class InputState {
    public final String name;
    public final boolean required;

    public InputState(String name) {
        this(name, true);
    }

    public InputState(String name, boolean required) {
        this.name = name;
        this.required = required;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InputState && ((InputState) o).name.equals(name) && ((InputState) o).required == required;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, required);
    }
}
