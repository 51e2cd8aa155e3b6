/* Stand-in for the tree engine's node API: what a suspending node hands the user along with the resume URI. */
package org.braledex.openam.auth.node.api;

import java.net.URI;

import javax.security.auth.callback.Callback;

public interface SuspensionHandler {

    Callback handle(URI resumeUri) throws NodeProcessException;
}
