package org.braledex.openam.core.rest.sms;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Update;
import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.QueryType;
import org.braledex.api.models.Items;
import org.braledex.api.models.Parameter;
import org.braledex.api.models.Resource;
import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.forgerockrest.utils.JsonValueQueryFilterVisitor;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of the service's sub-configurations, in a realm (organization schema) or in the global
 * config. The configurations are the sub-configs of the config reached through the sub-schema path.
 */
@CollectionProvider(details = @Handler(mvccSupported = false))
public class SmsCollectionProvider extends SmsResourceProvider {

    private static final String ID = "_id";
    private static final String REV = "_rev";
    private static final String TYPE = "_type";

    private final Logger debug = LoggerFactory.getLogger(SmsCollectionProvider.class);

    SmsCollectionProvider(SmsJsonConverter converter, ServiceSchema schema, SchemaType type, ServiceSchema rootSchema,
            List<ServiceSchema> subSchemaPath, String uriPath, boolean serviceHasInstanceName,
            AMResourceBundleCache resourceBundleCache, Locale defaultLocale, SmsJsonConverterFactory converterFactory,
            DataStoreLookup dataStoreLookup) {
        super(schema, type, subSchemaPath, uriPath, serviceHasInstanceName, converter, resourceBundleCache,
                defaultLocale, rootSchema, dataStoreLookup);
    }

    /**
     * Creates a configuration. Its id is the client's id, else the content's {@code _id}, else a new UUID.
     *
     * @param context The request context.
     * @param request The create request.
     * @return The configuration as stored.
     */
    @Create(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        final String id = newResourceId(request);
        String realm = realmFor(context);
        try {
            Map<String, Set<String>> attributes = getAttributesFromContent(realm, request.getContent());
            ServiceConfig parent = parentConfig(context, getServiceConfigManager(context), true);
            if (findSubConfig(parent, id) != null) {
                return new PreconditionFailedException("Configuration " + id + " already exists").asPromise();
            }
            write(() -> parent.addSubConfig(id, subConfigSchemaId(), 0, attributes));
            return newResponse(id, getJsonValue(id, realm, parent.getSubConfig(id), context, null, false));
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to create SMS config {}", id, e);
            return new InternalServerErrorException("Unable to create SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Reads a configuration.
     *
     * @param context The request context.
     * @param resourceId The configuration's id.
     * @return The configuration.
     */
    @Read(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId) {
        try {
            ServiceConfig config = checkedInstanceSubConfig(context, getServiceConfigManager(context), resourceId);
            return newResponse(resourceId, getJsonValue(resourceId, realmFor(context), config, context, null, false));
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to read SMS config {}", resourceId, e);
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Replaces the attributes of a configuration with those of the request.
     *
     * @param context The request context.
     * @param resourceId The configuration's id.
     * @param request The update request.
     * @return The configuration as stored.
     */
    @Update(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        String realm = realmFor(context);
        try {
            ServiceConfig config = checkedInstanceSubConfig(context, getServiceConfigManager(context), resourceId);
            Map<String, Set<String>> attributes = getAttributesFromContent(realm, request.getContent());
            keepStoredPasswords(config, attributes);
            write(() -> config.setAttributes(attributes));
            return newResponse(resourceId, getJsonValue(resourceId, realm, config, context, null, false));
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to update SMS config {}", resourceId, e);
            return new InternalServerErrorException("Unable to update SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Deletes a configuration.
     *
     * @param context The request context.
     * @param resourceId The configuration's id.
     * @return The configuration as it was.
     */
    @Delete(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId) {
        try {
            ServiceConfigManager scm = getServiceConfigManager(context);
            ServiceConfig config = checkedInstanceSubConfig(context, scm, resourceId);
            JsonValue content = getJsonValue(resourceId, realmFor(context), config, context, null, false);
            parentConfig(context, scm, false).removeSubConfig(config.getName());
            return newResponse(resourceId, content);
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to delete SMS config {}", resourceId, e);
            return new InternalServerErrorException("Unable to delete SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Lists the configurations that match the request's filter, in id order.
     *
     * @param context The request context.
     * @param request The query request.
     * @param handler Receives each configuration.
     * @return The query response.
     */
    @Query(operationDescription = @Operation, type = QueryType.FILTER, queryableFields = "*")
    public Promise<QueryResponse, ResourceException> query(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        String realm = realmFor(context);
        try {
            ServiceConfig parent = parentConfig(context, getServiceConfigManager(context), false);
            if (parent != null) {
                JsonValueQueryFilterVisitor visitor = new JsonValueQueryFilterVisitor();
                for (String name : new TreeSet<>(parent.getSubConfigNames())) {
                    ServiceConfig config = parent.getSubConfig(name);
                    if (!isOfThisSchema(config)) {
                        continue;
                    }
                    JsonValue content = getJsonValue(name, realm, config, context, null, false);
                    if (request.getQueryFilter() == null || request.getQueryFilter().accept(visitor, content)) {
                        handler.handleResource(Responses.newResourceResponse(name,
                                String.valueOf(content.getObject().hashCode()), content));
                    }
                }
            }
            return Responses.newQueryResponse().asPromise();
        } catch (SMSException | SSOException e) {
            debug.warn("Unable to query SMS configs of {}", serviceName, e);
            return new InternalServerErrorException("Unable to query SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Converts a stored configuration to its JSON form, with its {@code _id} and {@code _type}.
     *
     * @param resourceId The configuration's id.
     * @param realm The realm path.
     * @param config The configuration.
     * @param context The request context.
     * @param authModuleResourceName Unused by this base: the resource name of an auth module.
     * @param autoCreatedAuthModule Unused by this base: whether the auth module was created automatically.
     * @return The JSON content.
     * @throws InternalServerErrorException If the type cannot be read.
     */
    protected JsonValue getJsonValue(String resourceId, String realm, ServiceConfig config, Context context,
            String authModuleResourceName, boolean autoCreatedAuthModule) throws InternalServerErrorException {
        JsonValue result = converter.toJson(realm, config.getAttributes(), false);
        result.put(ID, resourceId);
        try {
            result.put(TYPE, getTypeValue(context).getObject());
        } catch (SSOException | SMSException e) {
            debug.error("Unable to read the type of {}", serviceName, e);
            throw new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Converts request content to SMS attributes; {@code _id}, {@code _rev} and {@code _type} are not stored.
     *
     * @param realm The realm path.
     * @param content The request content.
     * @return The attributes.
     * @throws BadRequestException If the content does not fit the schema.
     * @throws InternalServerErrorException If the conversion fails for another reason.
     */
    protected Map<String, Set<String>> getAttributesFromContent(String realm, JsonValue content)
            throws BadRequestException, InternalServerErrorException {
        JsonValue attributes = content.copy();
        attributes.remove(ID);
        attributes.remove(REV);
        attributes.remove(TYPE);
        try {
            return converter.fromJson(realm, attributes);
        } catch (JsonException | IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    /**
     * A config manager of this service acting as the caller.
     *
     * @param context The request context, holding the caller's token.
     * @return The config manager.
     * @throws SSOException If the caller's token is invalid.
     * @throws SMSException If the service is unknown.
     */
    protected ServiceConfigManager getServiceConfigManager(Context context) throws SSOException, SMSException {
        SSOToken token = context.asContext(SSOTokenContext.class).getCallerSSOToken();
        return new ServiceConfigManager(serviceName, token);
    }

    /**
     * The configuration of an id, which must exist and belong to this provider's schema.
     *
     * @param context The request context.
     * @param scm The service's config manager.
     * @param resourceId The configuration's id.
     * @return The configuration.
     * @throws SSOException If the caller's token is invalid.
     * @throws SMSException If the store cannot be read.
     * @throws NotFoundException If there is no such configuration.
     */
    protected ServiceConfig checkedInstanceSubConfig(Context context, ServiceConfigManager scm, String resourceId)
            throws SSOException, SMSException, NotFoundException {
        ServiceConfig parent = parentConfig(context, scm, false);
        ServiceConfig config = parent == null ? null : findSubConfig(parent, resourceId);
        if (config == null || !isOfThisSchema(config)) {
            throw new NotFoundException("Configuration '" + resourceId + "' not found");
        }
        return config;
    }

    /**
     * The realm path of the request; the root realm for global configurations.
     *
     * @param context The request context.
     * @return The realm path.
     */
    protected String realmFor(Context context) {
        if (type == SchemaType.GLOBAL || !context.containsContext(RealmContext.class)) {
            return Realms.root().asPath();
        }
        return RealmContext.getRealm(context).asPath();
    }

    /**
     * Describes the items of the collection: read, update, delete and create with the client's id.
     *
     * @return The items description builder.
     */
    protected Items.Builder getItemsDescriptor() {
        return Items.items()
                .pathParameter(Parameter.parameter()
                        .name("id")
                        .type("string")
                        .source(ParameterSource.PATH)
                        .build())
                .read(org.braledex.api.models.Read.read().build())
                .update(org.braledex.api.models.Update.update().build())
                .delete(org.braledex.api.models.Delete.delete().build())
                .create(org.braledex.api.models.Create.create().mode(CreateMode.ID_FROM_CLIENT).build());
    }

    @Override
    protected Resource.Builder getResourceDescriptor(ServiceSchema schema) {
        return super.getResourceDescriptor(schema)
                .items(getItemsDescriptor().build())
                .query(org.braledex.api.models.Query.query()
                        .type(QueryType.FILTER)
                        .description(QUERY_DESCRIPTION)
                        .queryableFields()
                        .build());
    }

    /**
     * The config holding this collection's configurations: the realm's (or global) config of the service, then
     * one sub-config per sub-schema of the path before the last.
     */
    private ServiceConfig parentConfig(Context context, ServiceConfigManager scm, boolean create)
            throws SMSException, SSOException {
        ServiceConfig config;
        if (type == SchemaType.GLOBAL) {
            config = scm.getGlobalConfig(null);
        } else {
            String realm = realmFor(context);
            config = scm.getOrganizationConfig(realm, null);
            if (config == null && create) {
                config = scm.createOrganizationConfig(realm, new HashMap<>());
            }
        }
        for (int i = 0; config != null && i < subSchemaPath.size() - 1; i++) {
            String name = subSchemaPath.get(i).getName();
            ServiceConfig child = findSubConfig(config, name);
            if (child == null && create) {
                config.addSubConfig(name, name, 0, new HashMap<>());
                child = config.getSubConfig(name);
            }
            config = child;
        }
        return config;
    }

    private ServiceConfig findSubConfig(ServiceConfig parent, String name) throws SMSException, SSOException {
        return parent.getSubConfigNames().stream().anyMatch(name::equalsIgnoreCase) ? parent.getSubConfig(name) : null;
    }

    private String subConfigSchemaId() {
        return StringUtils.isNotEmpty(schema.getName()) ? schema.getName() : null;
    }

    /** Sub-configs of other sub-schemas may share the parent; they are not part of this collection. */
    private boolean isOfThisSchema(ServiceConfig config) {
        String schemaId = config.getSchemaID();
        return StringUtils.isEmpty(schema.getName()) || schemaId == null || schemaId.equalsIgnoreCase(schema.getName());
    }

    /** Passwords are never read back, so an update that leaves one out keeps the stored value. */
    private void keepStoredPasswords(ServiceConfig config, Map<String, Set<String>> attributes) {
        Map<String, Set<String>> stored = config.getAttributesWithoutDefaults();
        for (AttributeSchema attribute : schema.getAttributeSchemas()) {
            String name = attribute.getName();
            if (attribute.getSyntax() == AttributeSchema.Syntax.PASSWORD && stored.containsKey(name)
                    && attributes.keySet().stream().noneMatch(name::equalsIgnoreCase)) {
                attributes.put(name, stored.get(name));
            }
        }
    }

    private String newResourceId(CreateRequest request) {
        if (StringUtils.isNotEmpty(request.getNewResourceId())) {
            return request.getNewResourceId();
        }
        String id = request.getContent().get(ID).asString();
        return StringUtils.isNotEmpty(id) ? id : UUID.randomUUID().toString();
    }

    /** A write that the store refuses breaks the schema: the client's mistake. */
    private void write(SmsWrite write) throws SSOException, BadRequestException {
        try {
            write.run();
        } catch (SMSException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @FunctionalInterface
    private interface SmsWrite {
        void run() throws SMSException, SSOException;
    }

    private Promise<ResourceResponse, ResourceException> newResponse(String id, JsonValue content) {
        return Responses.newResourceResponse(id, String.valueOf(content.getObject().hashCode()), content).asPromise();
    }
}
