/*
 * Provides SMS resource handling for SOAP STS instance configurations by treating the single
 * injected schema as an organization schema with an empty sub-schema path. The same schema is also
 * passed again later in the argument list, and the JSON converter is built from it. Both API hooks
 * return null instead of a description.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.Collections;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.api.models.ApiDescription;
import org.braledex.http.ApiProducer;
import org.braledex.json.resource.Request;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;

/**
 * SMS resource provider for SOAP STS instances, using the given schema as an organization schema.
 */
public class SoapStsResourceProvider extends SmsResourceProvider {

    @Inject
    SoapStsResourceProvider(@Assisted ServiceSchema schema, SmsJsonConverterFactory smsJsonConverterFactory,
            @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale, DataStoreLookup dataStoreLookup) {
        // The converter is built from the same schema with false as the factory's second argument.
        super(schema, SchemaType.ORGANIZATION, Collections.emptyList(), null, true,
                smsJsonConverterFactory.create(schema, false), resourceBundleCache, defaultLocale, schema,
                dataStoreLookup);
    }

    /**
     * Returns null instead of an API description.
     */
    @Override
    public ApiDescription api(ApiProducer<ApiDescription> producer) {
        return null;
    }

    /**
     * Also returns null for API requests made to this provider.
     */
    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        return null;
    }
}
