/*
 * Guice assisted-injection factory for SmsSingletonProvider, with the schema, dynamic schema and
 * root schema told apart by their Assisted names.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.List;

import org.braledex.openam.core.sms.SmsJsonConverter;

/**
 * Interface to obtain created instances of {@link SmsSingletonProvider} using a @Assisted annotated constructor.
 */
public interface SmsSingletonProviderFactory {
    /**
     * The names 'schema', 'dynamic' and 'rootSchema' must match the provider's constructor for
     * Guice to bind the same-typed arguments.
     */
    SmsSingletonProvider create(SmsJsonConverter converter, @Assisted("schema") ServiceSchema schema,
            @Assisted("dynamic") ServiceSchema dynamicSchema, SchemaType type,
            @Assisted("rootSchema") ServiceSchema rootSchema, List<ServiceSchema> subSchemaPath,
            String uriPath, boolean serviceHasInstanceName);
}
