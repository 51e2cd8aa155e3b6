/*
 * Serves the data store configuration as a singleton resource whose create and update requests
 * first provision services in the chosen data stores. Each handler reads the policy and
 * application data store ids from the request body, takes the realm and caller token from the
 * request context, and hands them to ExternalDataStoreIniter before delegating to the parent
 * provider. If provisioning throws an SMS or SSO exception, the request ends with an internal
 * error and the parent handler is never reached, so the configuration is not written.
 */
package org.braledex.openam.core.rest.sms;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.ExternalDataStoreIniter;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.ArrayList;
import java.util.Locale;

import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.RequestHandler;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.Update;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.identity.idm.AMIdentityRepositoryFactory;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton provider for the data store configuration, which creates the required services in the selected
 * policy and application data stores before the configuration is created or updated.
 */

@RequestHandler(@Handler(resourceSchema = @Schema(fromType = Object.class), mvccSupported = false))
public class SmsDataStoreConfigProvider extends SmsSingletonProvider {
    // Top-level fields of the request body that name the policy and application data stores.
    private static final JsonPointer POLICY_POINTER = new JsonPointer("policyDataStoreId");
    private static final JsonPointer APPLICATION_POINTER = new JsonPointer("applicationDataStoreId");
    private static final Logger debug = LoggerFactory.getLogger(SmsDataStoreConfigProvider.class);

    // The one service schema both builds the converter and serves as the provider's schema, at
    // organization level with an empty sub-schema list.
    SmsDataStoreConfigProvider(ServiceSchema schema, String uriPath,
            AMResourceBundleCache resourceBundleCache, Locale defaultLocale,
            AMIdentityRepositoryFactory idRepoFactory, SmsJsonConverterFactory converterFactory,
            DataStoreLookup dataStoreLookup) {
        super(converterFactory.create(schema, false), schema, null, SchemaType.ORGANIZATION,
                null, new ArrayList<>(), uriPath, true, resourceBundleCache,
                defaultLocale, idRepoFactory, converterFactory, dataStoreLookup);
    }

    // Provisioning runs before the parent update, so stores named in the new configuration already
    // hold the needed services when it is saved.
    @Override
    @Update(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleUpdate(final Context context,
            final UpdateRequest updateRequest) {
        try {
            // Uses the update body as sent, so the ids are the ones being saved.
            handleServiceCreation(context, updateRequest.getContent());
        } catch (SMSException | SSOException e) {
            debug.error("SmsDataStoreConfigProvider.handleUpdate(): unexpected error occurred", e);
            // The failure is returned as a failed promise rather than thrown, keeping the cause
            // attached for the caller.
            return Promises.newExceptionPromise(ResourceException.newResourceException(ResourceException.INTERNAL_ERROR,
                    "An unexpected error occurred while creating new services in the data store(s)", e));
        }
        return super.handleUpdate(context, updateRequest);
    }

    // Same order as the update handler: provision first, then let the parent create the
    // configuration.
    @Override
    @Create(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest createRequest) {
        try {
            handleServiceCreation(context, createRequest.getContent());
        } catch (SMSException | SSOException e) {
            debug.error("SmsDataStoreConfigProvider.handleCreate(): unexpected error occurred", e);
            return Promises.newExceptionPromise(ResourceException.newResourceException(ResourceException.INTERNAL_ERROR,
                    "An unexpected error occurred while creating new services in the data store(s)", e));
        }
        return super.handleCreate(context, createRequest);
    }

    // Both ids are always passed, even when only one is present in the body.
    private void handleServiceCreation(final Context context, final JsonValue content)
            throws SSOException, SMSException {
        DataStoreId policyDataStoreId = getDataStoreId(content, POLICY_POINTER);
        DataStoreId applicationDataStoreId = getDataStoreId(content, APPLICATION_POINTER);
        Realm realm = RealmContext.getRealm(context);
        SSOToken token = context.asContext(SSOTokenContext.class).getCallerSSOToken();
        // create external services
        ExternalDataStoreIniter.handleServiceCreation(token, realm, policyDataStoreId, applicationDataStoreId);
    }

    // A field missing from the body gives null here, and null is passed to DataStoreId.of; a
    // non-string value makes asString throw JsonValueException, which the handlers' catch blocks
    // do not cover.
    private DataStoreId getDataStoreId(final JsonValue content, final JsonPointer pointer) {
        JsonValue value = content.get(pointer);
        return DataStoreId.of(value == null ? null : value.asString());
    }
}
