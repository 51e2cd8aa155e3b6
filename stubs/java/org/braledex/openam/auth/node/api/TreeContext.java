/* Stand-in for the tree engine's node API: the state and input a node is processed with. */
package org.braledex.openam.auth.node.api;

import java.util.List;
import java.util.Optional;

import javax.security.auth.callback.Callback;

import org.braledex.json.JsonValue;

public final class TreeContext {
    public final JsonValue sharedState;
    public final JsonValue transientState;
    public final ExternalRequestContext request;
    public final boolean resumedFromSuspend;
    private final List<Callback> callbacks;

    public TreeContext(JsonValue sharedState, JsonValue transientState, ExternalRequestContext request,
            List<Callback> callbacks, boolean resumedFromSuspend) {
        this.sharedState = sharedState;
        this.transientState = transientState;
        this.request = request;
        this.callbacks = callbacks;
        this.resumedFromSuspend = resumedFromSuspend;
    }

    public List<Callback> getAllCallbacks() {
        return callbacks;
    }

    public <T extends Callback> Optional<T> getCallback(Class<T> type) {
        return callbacks.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    public TreeContext withCallbacks(List<Callback> newCallbacks) {
        return new TreeContext(sharedState, transientState, request, newCallbacks, resumedFromSuspend);
    }
}
