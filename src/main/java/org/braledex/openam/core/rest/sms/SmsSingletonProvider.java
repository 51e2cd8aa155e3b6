package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.OrganizationAlreadyExistsException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.RequestHandler;
import org.braledex.api.annotations.Update;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.identity.idm.AMIdentityRepositoryFactory;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.jspecify.annotations.Nullable;

/**
 * The one configuration of a service in a realm (organization schema) or globally, or the sub-config that the
 * sub-schema path leads to below it.
 */
@RequestHandler(@Handler(mvccSupported = false))
public class SmsSingletonProvider extends SmsResourceProvider {


    /** The dynamic schema, the identity repository factory and the converter factory are not needed here. */
    @Inject
    SmsSingletonProvider(@Assisted SmsJsonConverter converter, @Assisted("schema") ServiceSchema schema,
            @Assisted("dynamic") @Nullable ServiceSchema dynamicSchema, @Assisted SchemaType type,
            @Assisted("rootSchema") ServiceSchema rootSchema, @Assisted List<ServiceSchema> subSchemaPath,
            @Assisted String uriPath, @Assisted boolean serviceHasInstanceName,
            @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale, AMIdentityRepositoryFactory idRepoFactory,
            SmsJsonConverterFactory converterFactory, DataStoreLookup dataStoreLookup) {
        // The dynamic schema, both factories and the data store lookup are not kept.
        super(schema, type, subSchemaPath, uriPath, serviceHasInstanceName, converter, resourceBundleCache,
                defaultLocale, rootSchema, dataStoreLookup);
    }

    /**
     * Reads the configuration.
     *
     * @param context the request context, giving the caller and realm.
     * @param request the read request (unused).
     * @return a promise of the configuration, or a 404 if there is none.
     */
    @Read(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // A missing config is thrown as NotFoundException inside the call, so it reaches the
        // client as a 404.
        return call("read", serviceName, () -> response(context, getConfig(context, getServiceConfigManager(context))));
    }

    /**
     * Creates the realm's configuration; 412 once it was created or written.
     *
     * @param context the request context, giving the caller and realm.
     * @param request the create request, whose content holds the attributes.
     * @return a promise of the created configuration, or a 501 unless it is a realm's top configuration, a 412
     *         if it exists, a 400 for bad content.
     */
    @Create(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // Only the top-level organization config can be created. Global configs and sub-configs
        // answer 501 before any SMS work.
        if (type != SchemaType.ORGANIZATION || !subSchemaPath.isEmpty()) {
            return new NotSupportedException("Only a realm's configuration can be created").asPromise();
        }
        return call("create", serviceName, () -> {
            // The content is converted before the manager is built. Bad JSON fails with a 400
            // through call, and nothing is written.
            Map<String, Set<String>> attributes = converter.fromJson(realmPath(context), request.getContent());
            try {
                return response(context, getServiceConfigManager(context)
                        .createOrganizationConfig(realmPath(context), attributes));
            } catch (OrganizationAlreadyExistsException e) {
                throw new PreconditionFailedException("The configuration of " + serviceName + " already exists");
            } catch (SMSException e) {
                throw new BadRequestException(e.getMessage(), e);
            }
        });
    }

    /**
     * Replaces the configuration's attributes.
     *
     * @param context the request context, giving the caller and realm.
     * @param request the update request, whose content holds the attributes.
     * @return a promise of the updated configuration, or a 404 if there is none, a 400 for bad content.
     */
    @Update(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return call("update", serviceName, () -> {
            // Conversion runs before the lookup, so bad content answers 400 even when the config
            // is missing.
            Map<String, Set<String>> attributes = converter.fromJson(realmPath(context), request.getContent());
            ServiceConfig config = getConfig(context, getServiceConfigManager(context));
            try {
                // Only the write's SMS failure becomes a 400. Failures while reading the config
                // stay 500 or 404.
                config.setAttributes(attributes);
            } catch (SMSException e) {
                throw new BadRequestException(e.getMessage(), e);
            }
            return response(context, config);
        });
    }

    /**
     * Deletes the realm's own configuration, so it falls back to the defaults.
     *
     * @param context the request context, giving the caller and realm.
     * @param request the delete request (unused).
     * @return a promise of the configuration as it was, or a 501 unless it is a realm's top configuration, a
     *         404 if the realm has none of its own.
     */
    @Delete(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        if (type != SchemaType.ORGANIZATION || !subSchemaPath.isEmpty()) {
            return new NotSupportedException("Only a realm's configuration can be deleted").asPromise();
        }
        return call("delete", serviceName, () -> {
            ServiceConfigManager scm = getServiceConfigManager(context);
            // The response is built before deleting, so it shows the config as it was. If there is
            // no config at all, this answers 404 and nothing is deleted.
            ResourceResponse response = response(context, getConfig(context, scm));
            try {
                scm.deleteOrganizationConfig(realmPath(context));
            } catch (SMSException e) {
                // Every SMS failure from the delete is reported as 404.
                throw new NotFoundException("The realm has no configuration of " + serviceName + " of its own");
            }
            return response;
        });
    }

    private ServiceConfigManager getServiceConfigManager(Context context) throws SSOException, SMSException {
        // A new manager is built per request with the caller's token, so each operation runs as
        // the caller.
        return new ServiceConfigManager(serviceName, context.asContext(SSOTokenContext.class).getCallerSSOToken());
    }

    private ServiceConfig getConfig(Context context, ServiceConfigManager scm)
            throws SMSException, SSOException, NotFoundException {
        // A global schema reads the global config. Otherwise the realm's organization config is
        // read.
        ServiceConfig config = type == SchemaType.GLOBAL ? scm.getGlobalConfig(null)
                : scm.getOrganizationConfig(realmPath(context), null);
        // Descends by sub-schema name and stops at the first missing level. The null left behind
        // becomes the 404 below.
        for (int i = 0; config != null && i < subSchemaPath.size(); i++) {
            config = config.getSubConfig(subSchemaPath.get(i).getName());
        }
        if (config == null) {
            throw new NotFoundException("No configuration of " + serviceName);
        }
        return config;
    }

    private String realmPath(Context context) {
        // Global configs, and requests without a realm, always use the root realm's path.
        return type == SchemaType.GLOBAL || !context.containsContext(RealmContext.class) ? Realms.root().asPath()
                : RealmContext.getRealm(context).asPath();
    }

    private ResourceResponse response(Context context, ServiceConfig config)
            throws SSOException, SMSException {
        JsonValue result = converter.toJson(realmPath(context), config.getAttributes(), false);
        String id = uriPath != null ? uriPath : serviceName;
        result.put("_id", id);
        result.put("_type", getTypeValue(context).getObject());
        // The revision is the hash of the whole result, including "_id" and "_type", so equal
        // content gives an equal revision. Different content can still share a hash, and MVCC is
        // declared unsupported.
        return Responses.newResourceResponse(id, String.valueOf(result.getObject().hashCode()), result);
    }
}
