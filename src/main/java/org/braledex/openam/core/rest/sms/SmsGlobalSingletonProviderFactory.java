/*
 * Guice assisted-injection factory for SmsGlobalSingletonProvider. The three service schemas are
 * told apart by the names 'global', 'organization' and 'dynamic', and 'rootSchema' names a fourth
 * one.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.List;

import org.braledex.openam.core.sms.SmsJsonConverter;

/**
 * Interface to obtain created instances of {@link SmsGlobalSingletonProvider} using a @Assisted annotated constructor.
 */
public interface SmsGlobalSingletonProviderFactory {
    /**
     * Every ServiceSchema argument needs a distinct Assisted name matching the provider's
     * constructor, because Guice otherwise cannot tell same-typed arguments apart.
     */
    SmsGlobalSingletonProvider create(SmsJsonConverter converter, @Assisted("global") ServiceSchema globalSchema,
            @Assisted("organization") ServiceSchema organizationSchema,
            @Assisted("dynamic") ServiceSchema dynamicSchema,
            SchemaType type, @Assisted("rootSchema") ServiceSchema rootSchema, List<ServiceSchema> subSchemaPath,
            String uriPath, boolean serviceHasInstanceName);
}
