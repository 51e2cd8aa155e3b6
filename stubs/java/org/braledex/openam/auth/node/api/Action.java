/* Stand-in for the tree engine's node API: what a node decided (an outcome, callbacks to send, or a suspension). */
package org.braledex.openam.auth.node.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;

public final class Action {
    public final String outcome;
    public final List<Callback> callbacks;
    public final SuspensionHandler suspensionHandler;

    private Action(String outcome, List<Callback> callbacks, SuspensionHandler suspensionHandler) {
        this.outcome = outcome;
        this.callbacks = callbacks;
        this.suspensionHandler = suspensionHandler;
    }

    public static Action goTo(String outcome) {
        return new Action(outcome, Collections.emptyList(), null);
    }

    public static Action send(List<? extends Callback> callbacks) {
        return new Action(null, Collections.unmodifiableList(callbacks), null);
    }

    public static Action send(Callback... callbacks) {
        return send(Arrays.asList(callbacks));
    }

    public static Action suspend(SuspensionHandler handler) {
        return new Action(null, Collections.emptyList(), handler);
    }

    public boolean sendingCallbacks() {
        return !callbacks.isEmpty();
    }

    public boolean suspending() {
        return suspensionHandler != null;
    }
}
