package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.List;

import org.braledex.openam.core.sms.SmsJsonConverter;

/**
 * Assisted-inject-generated factory for {@link org.braledex.openam.core.rest.sms.SmsCollectionProvider}s, which allows
 * their injection without having to derive the individual dependencies, and instead allows their creation to be done
 * at runtime.
 */
public interface SmsCollectionProviderFactory {

    /**
     * Creates a prepared {@link SmsCollectionProvider}.
     *
     * @param converter The {@link SmsJsonConverter} to use when converting service attributes to JSON and vice versa.
     * @param schema The {@link ServiceSchema} managed by the SMS client that will be backing this provider.
     * @param schemaType The {@link SchemaType} of this instance.
     * @param rootSchema The "root" schema, if one exists,
     * @param subSchema An optional list of related {@code ServiceSchema}s which will be used in providing additional
     *                  sub {@link org.braledex.json.resource.SingletonResourceProvider}s.
     * @param uriPath the URI Path of the collection
     * @param isMvccSupported Whether the provider supports MVCC.
     * @return An instance of a collection endpoint resource provider.
     */
    SmsCollectionProvider create(SmsJsonConverter converter,
                              @Assisted("schema") ServiceSchema schema,
                              SchemaType schemaType,
                              @Assisted("rootSchema") ServiceSchema rootSchema,
                              List<ServiceSchema> subSchema,
                              String uriPath,
                              boolean isMvccSupported);

}
