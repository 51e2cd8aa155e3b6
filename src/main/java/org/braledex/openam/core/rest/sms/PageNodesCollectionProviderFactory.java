package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.sm.ServiceSchema;

/**
 * Factory for creating {@link PageNodesCollectionProvider} instances.
 */
public interface PageNodesCollectionProviderFactory {

    /**
     * Creates a new instance of the provider.
     *
     * @param schema The ServiceSchema the provider is based on.
     * @param rootServiceSchema The ServiceSchema for the root of the service.
     *
     * @return The new instance.
     */
    PageNodesCollectionProvider create(@Assisted("schema") ServiceSchema schema,
            @Assisted("rootSchema") ServiceSchema rootServiceSchema);
}
