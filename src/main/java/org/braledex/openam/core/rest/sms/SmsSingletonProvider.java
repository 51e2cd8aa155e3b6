package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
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
import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one configuration of a service: the realm's config (organization schema) or the global config, or the
 * sub-config that the sub-schema path leads to below it.
 */
@RequestHandler(@Handler(mvccSupported = false))
public class SmsSingletonProvider extends SmsResourceProvider {

    private static final String ID = "_id";
    private static final String REV = "_rev";
    private static final String TYPE = "_type";
    private static final String DYNAMIC = "dynamic";

    private final Logger debug = LoggerFactory.getLogger(SmsSingletonProvider.class);
    private final ServiceSchema dynamicSchema;
    private final SmsJsonConverterFactory converterFactory;

    @Inject
    SmsSingletonProvider(@Assisted SmsJsonConverter converter,
            @Assisted("schema") ServiceSchema schema,
            @Assisted("dynamic") @Nullable ServiceSchema dynamicSchema,
            @Assisted SchemaType type,
            @Assisted("rootSchema") ServiceSchema rootSchema,
            @Assisted List<ServiceSchema> subSchemaPath,
            @Assisted String uriPath,
            @Assisted boolean serviceHasInstanceName,
            @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale,
            AMIdentityRepositoryFactory idRepoFactory,
            SmsJsonConverterFactory converterFactory,
            DataStoreLookup dataStoreLookup) {
        super(schema, type, subSchemaPath, uriPath, serviceHasInstanceName, converter, resourceBundleCache,
                defaultLocale, rootSchema, dataStoreLookup);
        this.dynamicSchema = dynamicSchema;
        this.converterFactory = converterFactory;
    }

    /**
     * Reads the configuration.
     *
     * @param context The request context.
     * @param request The read request.
     * @return The configuration.
     */
    @Read(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        try {
            ServiceConfig config = getConfig(context, getServiceConfigManager(context));
            if (config == null) {
                return new NotFoundException("No configuration of " + serviceName).asPromise();
            }
            return newResponse(toJson(context, config));
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to read SMS config of {}", serviceName, e);
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Creates the realm's configuration; it must not exist yet.
     *
     * @param context The request context.
     * @param request The create request.
     * @return The configuration as stored.
     */
    @Create(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        if (type != SchemaType.ORGANIZATION || !subSchemaPath.isEmpty()) {
            return new NotSupportedException("Only a realm's configuration can be created").asPromise();
        }
        try {
            ServiceConfigManager scm = getServiceConfigManager(context);
            Map<String, Set<String>> attributes = getAttributes(context, request.getContent());
            ServiceConfig config;
            try {
                config = scm.createOrganizationConfig(realmPath(context), attributes);
            } catch (OrganizationAlreadyExistsException e) {
                return new PreconditionFailedException("The configuration of " + serviceName + " already exists")
                        .asPromise();
            } catch (SMSException e) {
                return new BadRequestException(e.getMessage(), e).asPromise();
            }
            return newResponse(toJson(context, config));
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to create SMS config of {}", serviceName, e);
            return new InternalServerErrorException("Unable to create SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Replaces the attributes of the configuration.
     *
     * @param context The request context.
     * @param request The update request.
     * @return The configuration as stored.
     */
    @Update(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        try {
            ServiceConfigManager scm = getServiceConfigManager(context);
            Map<String, Set<String>> attributes = getAttributes(context, request.getContent());
            ServiceConfig config = getConfig(context, scm);
            if (config == null) {
                return new NotFoundException("No configuration of " + serviceName).asPromise();
            }
            try {
                config.setAttributes(attributes);
            } catch (SMSException e) {
                return new BadRequestException(e.getMessage(), e).asPromise();
            }
            return newResponse(toJson(context, config));
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to update SMS config of {}", serviceName, e);
            return new InternalServerErrorException("Unable to update SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Deletes the realm's configuration.
     *
     * @param context The request context.
     * @param request The delete request.
     * @return The configuration as it was.
     */
    @Delete(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        if (type != SchemaType.ORGANIZATION || !subSchemaPath.isEmpty()) {
            return new NotSupportedException("Only a realm's configuration can be deleted").asPromise();
        }
        try {
            ServiceConfigManager scm = getServiceConfigManager(context);
            ServiceConfig config = getConfig(context, scm);
            if (config == null) {
                return new NotFoundException("No configuration of " + serviceName).asPromise();
            }
            JsonValue content = toJson(context, config);
            try {
                scm.deleteOrganizationConfig(realmPath(context));
            } catch (SMSException e) {
                return new NotFoundException("The realm has no configuration of " + serviceName + " of its own")
                        .asPromise();
            }
            return newResponse(content);
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to delete SMS config of {}", serviceName, e);
            return new InternalServerErrorException("Unable to delete SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    private ServiceConfigManager getServiceConfigManager(Context context) throws SSOException, SMSException {
        SSOToken token = context.asContext(SSOTokenContext.class).getCallerSSOToken();
        return new ServiceConfigManager(serviceName, token);
    }

    private ServiceConfig getConfig(Context context, ServiceConfigManager scm) throws SMSException, SSOException {
        ServiceConfig config = type == SchemaType.GLOBAL
                ? scm.getGlobalConfig(null)
                : scm.getOrganizationConfig(realmPath(context), null);
        for (int i = 0; config != null && i < subSchemaPath.size(); i++) {
            config = config.getSubConfig(subSchemaPath.get(i).getName());
        }
        return config;
    }

    private String realmPath(Context context) {
        if (type == SchemaType.GLOBAL || !context.containsContext(RealmContext.class)) {
            return Realms.root().asPath();
        }
        return RealmContext.getRealm(context).asPath();
    }

    private Map<String, Set<String>> getAttributes(Context context, JsonValue content) throws BadRequestException {
        JsonValue attributes = content.copy();
        attributes.remove(ID);
        attributes.remove(REV);
        attributes.remove(TYPE);
        attributes.remove(DYNAMIC);
        try {
            return converter.fromJson(realmPath(context), attributes);
        } catch (JsonException | IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    private JsonValue toJson(Context context, ServiceConfig config) throws InternalServerErrorException {
        JsonValue result = converter.toJson(realmPath(context), config.getAttributes(), false);
        result.put(ID, getResourceId());
        if (dynamicSchema != null) {
            result.put(DYNAMIC, converterFactory.create(dynamicSchema, false)
                    .toJson(dynamicSchema.getAttributeDefaults(), false).getObject());
        }
        try {
            result.put(TYPE, getTypeValue(context).getObject());
        } catch (SSOException | SMSException e) {
            debug.error("Unable to read the type of {}", serviceName, e);
            throw new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage(), e);
        }
        return result;
    }

    private String getResourceId() {
        return uriPath != null ? uriPath : serviceName;
    }

    private Promise<ResourceResponse, ResourceException> newResponse(JsonValue content) {
        return Responses.newResourceResponse(getResourceId(), String.valueOf(content.getObject().hashCode()), content)
                .asPromise();
    }
}
