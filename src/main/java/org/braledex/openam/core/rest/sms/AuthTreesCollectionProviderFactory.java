package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.sm.ServiceSchema;

/**
 * Factory for creating {@link AuthTreesCollectionProvider} instances.
 */
public interface AuthTreesCollectionProviderFactory {

    /**
     * Creates a new instance of the provider.
     *
     * @param schema The model the provider is based on.
     * @return The new instance.
     */
    AuthTreesCollectionProvider create(@Assisted("tree") ServiceSchema schema);
}
