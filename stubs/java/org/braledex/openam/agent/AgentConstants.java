/* Stand-in for the server's agent constants: the attributes an agent never takes from its agent group. */
package org.braledex.openam.agent;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class AgentConstants {

    public static final Set<String> UNINHERITABLE_ATTRIBUTE_NAMES =
            ImmutableSet.of("userpassword", "agentgroup", "cdssoRootUrl");

    private AgentConstants() {
    }
}
