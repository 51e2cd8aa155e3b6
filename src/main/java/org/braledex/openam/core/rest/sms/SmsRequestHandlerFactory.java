package org.braledex.openam.core.rest.sms;

import com.sun.identity.sm.SchemaType;

/**
 * Interface to obtain instance of SmsRequestHandler.
 */
public interface SmsRequestHandlerFactory {
    /**
     * Builds a request handler for the given schema type and singleton provider factory.
     */
    SmsRequestHandler create(SchemaType schemaType, SmsSingletonProviderFactory singletonProviderFactory);
}
