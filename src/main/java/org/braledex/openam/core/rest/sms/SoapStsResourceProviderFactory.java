package org.braledex.openam.core.rest.sms;

import com.sun.identity.sm.ServiceSchema;

/**
 * {@link ServiceSchema} to {@link SoapStsResourceProvider} factory interface.
 */
public interface SoapStsResourceProviderFactory {

    /**
     * Creates an instance of SoapStsResourceProvider with the provided {@link ServiceSchema}.
     *
     * @param serviceSchema the service schema
     * @return SoapStsResourceProvider
     */
    SoapStsResourceProvider create(ServiceSchema serviceSchema);
}
