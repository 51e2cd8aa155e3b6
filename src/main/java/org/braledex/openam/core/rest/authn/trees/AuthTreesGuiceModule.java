package org.braledex.openam.core.rest.authn.trees;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.multibindings.MapBinder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.braledex.openam.auth.trees.engine.Outcome;

/**
 * Guice bindings of the authentication tree REST code: the processor of each tree outcome, and the names of the
 * system session properties that the session creation strategies set one by one.
 */
public class AuthTreesGuiceModule extends AbstractModule {

    /**
     * Every key that {@code SessionCreationStrategy}, {@code NewSessionCreator} and {@code SessionUpgrader} set with
     * {@code setProperty}; setting any other key that way is rejected.
     */
    private static final List<String> SYSTEM_SESSION_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
            "FullLoginURL", "loginURL", "Host", "UserId", "UserToken", "Principal", "Principals",
            "sun.am.UniversalIdentifier", "UserProfile", "Organization", "authInstant", "Locale", "CharSet",
            "IndexType", "clientType", "AMCtxId", "AuthLevel", "Service"));

    @Override
    protected void configure() {
        // Each Outcome gets exactly one processor; binding the same key twice makes Guice fail
        // when the injector is created.
        MapBinder<Outcome, ProcessTreeResult> results = MapBinder.newMapBinder(binder(), Outcome.class,
                ProcessTreeResult.class);
        // An Outcome left unbound here has no entry in the injected map.
        results.addBinding(Outcome.SUCCESS).to(SuccessProcessTreeResult.class);
        results.addBinding(Outcome.FAILURE).to(FailureProcessTreeResult.class);
        results.addBinding(Outcome.NEED_INPUT).to(NeedInputProcessTreeResult.class);
        results.addBinding(Outcome.SUSPENDED).to(SuspendedTreeResult.class);
    }

    /**
     * The system session property keys.
     *
     * @return The registered keys.
     */
    @Provides
    @Singleton
    @Named("SystemSessionProperties")
    List<String> systemSessionProperties() {
        // The list is unmodifiable, so code that injects it cannot add or remove keys.
        return SYSTEM_SESSION_PROPERTIES;
    }
}
