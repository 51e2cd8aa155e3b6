/*
 * Adds to SmsCollectionProvider a loadSchema action for identity repository instances, together
 * with an API descriptor that advertises the action. The action first confirms that the named
 * instance exists in the realm's service configuration. It then asks IdRepoUtils to load that
 * repository's schema with the caller's SSO token and maps each kind of failure to a REST error.
 * On success it returns an empty JSON object.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.common.IdRepoUtils;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.models.Action;
import org.braledex.api.models.Create;
import org.braledex.api.models.Delete;
import org.braledex.api.models.Items;
import org.braledex.api.models.Parameter;
import org.braledex.api.models.Read;
import org.braledex.api.models.Update;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.i18n.LocalizableString;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link SmsCollectionProvider} with an {@link Action action} that calls into {@link IdRepoUtils} to load
 * the schema of an identity repository.
 */
@CollectionProvider(details = @Handler(
        mvccSupported = false))
public class IdRepoCollectionProvider extends SmsCollectionProvider {

    private final Logger debug = LoggerFactory.getLogger(IdRepoCollectionProvider.class);

    /**
     * Key suffix that localString appends to the i18n prefix for the action's description.
     */
    private static final String LOAD_SCHEMA_DESCRIPTION = "loadSchema.description";

    /**
     * Passes every argument unchanged to SmsCollectionProvider.
     */
    @Inject
    IdRepoCollectionProvider(@Assisted SmsJsonConverter converter,
                                 @Assisted("schema") ServiceSchema serviceSchema,
                                 @Assisted SchemaType schemaType,
                                 @Assisted("rootSchema") ServiceSchema rootServiceSchema,
                                 @Assisted List<ServiceSchema> subSchemaPath,
                                 @Assisted String resourceName,
                                 @Assisted boolean serviceHasInstanceName,
                                 @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
                                 @Named("DefaultLocale") Locale defaultLocale,
                                 SmsJsonConverterFactory converterFactory,
                                 DataStoreLookup dataStoreLookup) {
        super(converter, serviceSchema, schemaType, rootServiceSchema, subSchemaPath, resourceName,
                serviceHasInstanceName, resourceBundleCache, defaultLocale, converterFactory, dataStoreLookup);
    }

    /**
     * Replaces the parent's item descriptor. Items are addressed by a string id path parameter and
     * support read, update and delete, plus create where the client chooses the id, and the
     * loadSchema action with a localized description.
     */
    @Override
    protected Items.Builder getItemsDescriptor() {
        Items.Builder items = Items.items()
                .pathParameter(Parameter.parameter()
                        .name("id")
                        .type("string")
                        .source(ParameterSource.PATH)
                        .build()
                )
                .read(Read.read().build())
                .update(Update.update().build())
                .delete(Delete.delete().build())
                .create(Create.create().mode(CreateMode.ID_FROM_CLIENT).build())
                .action(Action.action()
                        .name("loadSchema")
                        .description(localString(LOAD_SCHEMA_DESCRIPTION))
                        .build());
        return items;
    }

    @org.braledex.api.annotations.Action(operationDescription = @Operation,
            name = "loadSchema")
    public Promise<ActionResponse, ResourceException> loadSchema(ActionRequest request, Context context,
            String resourceId) {
        try {
            // The existence check runs before loading, so an unknown id ends in a not-found
            // response rather than an attempt to load a schema.
            checkIfIdRepoExists(context, resourceId);
            loadSchema(context, resourceId);
        } catch (IdRepoException e) {
            debug.error("IdRepoCollectionProvider :: loadSchema Action - Unable to load schema", e);
            // Repository errors are reported as a bad request that carries the repository's own
            // message.
            return Promises.newExceptionPromise(ResourceException.newResourceException(ResourceException.BAD_REQUEST,
                    e.getMessage(), e));
        } catch (SMSException e) {
            debug.warn("::IdRepoCollectionProvider:: SMSException on read", e);
            // Configuration and token failures both become internal server errors with the
            // underlying message appended.
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        } catch (SSOException e) {
            debug.warn("::IdRepoCollectionProvider:: SSOException on read", e);
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        } catch (NotFoundException e) {
            debug.debug("::IdRepoCollectionProvider:: NotFoundException on read", e);
            // The not-found exception from the existence check is returned unchanged as a failed
            // promise.
            return e.asPromise();
        }

        // Success carries no data: the response body is an empty JSON object.
        return Responses.newActionResponse(JsonValue.json(JsonValue.object())).asPromise();
    }

    /**
     * Uses the parent's ServiceConfigManager and instance lookup only for the exceptions they
     * throw; any config the lookup returns is discarded.
     */
    private void checkIfIdRepoExists(Context context, String resourceId) throws SSOException, SMSException, NotFoundException {
        ServiceConfigManager scm = getServiceConfigManager(context);
        checkedInstanceSubConfig(context, scm, resourceId);
    }

    private void loadSchema(Context context, String id) throws IdRepoException {
        // The schema is loaded with the caller's SSO token, not an administrator token, and in the
        // realm that realmFor derives from the context.
        SSOToken ssoToken = context.asContext(SSOTokenContext.class).getCallerSSOToken();
        IdRepoUtils.loadIdRepoSchema(ssoToken, id, realmFor(context));
    }

    private LocalizableString localString(String key) {
        // Builds an i18n reference that is resolved against this class's resources, e.g. the key
        // above becomes the IdRepoCollectionProvider#loadSchema.description entry.
        return new LocalizableString("i18n:api-descriptor/IdRepoCollectionProvider#" + key, getClass());
    }
}
