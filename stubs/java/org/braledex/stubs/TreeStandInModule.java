/* Stand-in wiring: the Guice bindings of the stand-in tree engine, its nodes and the suspended-session store. */
package org.braledex.stubs;

import com.google.inject.AbstractModule;
import org.braledex.openam.auth.audit.AuthenticationTreeEventAuditor;
import org.braledex.openam.auth.nodes.framework.SessionHookFactory;
import org.braledex.openam.auth.nodes.framework.token.SuspendedAuthSessionStore;
import org.braledex.openam.auth.trees.engine.AuthTreeExecutor;
import org.braledex.openam.auth.trees.engine.AuthTreeService;
import org.braledex.openam.auth.trees.engine.NodeFactory;
import org.braledex.openam.authentication.NodeRegistry;

public class TreeStandInModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeRegistry.class).asEagerSingleton();
        bind(NodeFactory.class);
        bind(AuthTreeService.class);
        bind(AuthTreeExecutor.class);
        bind(SuspendedAuthSessionStore.class);
        bind(SessionHookFactory.class);
        bind(AuthenticationTreeEventAuditor.class);
    }
}
