package org.braledex.openam.core.rest.sms;

import com.sun.identity.sm.ServiceSchema;

/**
 * Factory for creating {@link RestStsResourceProvider} instances.
 */
public interface RestStsResourceProviderFactory {

    /**
     * Builds a provider for the given REST STS service schema.
     */
    RestStsResourceProvider create(ServiceSchema schema);
}
