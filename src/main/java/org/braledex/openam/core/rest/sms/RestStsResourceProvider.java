/*
 * Exposes the REST STS service schema as an organization-level resource with an empty sub-schema
 * path, building its JSON converter from that same schema. It overrides both API description
 * methods to return null, so it supplies no API descriptor of its own.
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
 * A resource provider for the REST STS.
 */
public class RestStsResourceProvider extends SmsResourceProvider {

    @Inject
    RestStsResourceProvider(@Assisted ServiceSchema serviceSchema,
                                 SmsJsonConverterFactory smsJsonConverterFactory,
                                 @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
                                 @Named("DefaultLocale") Locale defaultLocale,
                                 DataStoreLookup dataStoreLookup) {
        // The injected schema is passed both as the first argument and again after the default
        // locale, and it is also the schema the converter is built from.
        super(serviceSchema, SchemaType.ORGANIZATION, Collections.<ServiceSchema>emptyList(), null, true,
                smsJsonConverterFactory.create(serviceSchema, false),
                resourceBundleCache, defaultLocale, serviceSchema, dataStoreLookup);
    }

    @Override
    public ApiDescription api(ApiProducer<ApiDescription> producer) {
        // Returns null instead of an ApiDescription, so no description is produced here.
        return null;
    }

    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        // Also returns null, so an API request answered by this provider yields no description.
        return null;
    }

}
