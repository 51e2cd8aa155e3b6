package org.braledex.openam.core.rest.sms;

import com.iplanet.sso.SSOException;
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
 * The service's named configurations in a realm (or in the global config): the sub-configs of the config that the
 * sub-schema path leads to.
 */
@CollectionProvider(details = @Handler(mvccSupported = false))
public class SmsCollectionProvider extends SmsResourceProvider {

    /**
     * Reserved field holding the configuration's name. It is written into every response and read
     * as a fallback id on create.
     */
    private static final String ID = "_id";
    private final Logger debug = LoggerFactory.getLogger(SmsCollectionProvider.class);

    SmsCollectionProvider(SmsJsonConverter converter, ServiceSchema schema, SchemaType type, ServiceSchema rootSchema,
            List<ServiceSchema> subSchemaPath, String uriPath, boolean serviceHasInstanceName,
            AMResourceBundleCache resourceBundleCache, Locale defaultLocale, SmsJsonConverterFactory converterFactory,
            DataStoreLookup dataStoreLookup) {
        super(schema, type, subSchemaPath, uriPath, serviceHasInstanceName, converter, resourceBundleCache,
                defaultLocale, rootSchema, dataStoreLookup);
    }

    /**
     * Creates a configuration named by the client, else by the content's {@code _id}, else by a new UUID.
     *
     * @param context the request context, giving the caller and realm.
     * @param request the create request, whose content holds the attributes.
     * @return a promise of the created configuration, or a 412 if the id exists, a 400 for bad content.
     */
    @Create(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        // Id precedence: the client's new resource id, else the content's _id, else a random UUID.
        // Empty strings count as absent, so a request id of "" with content _id "foo" gives "foo".
        String id = StringUtils.isNotEmpty(request.getNewResourceId()) ? request.getNewResourceId()
                : StringUtils.defaultIfEmpty(request.getContent().get(ID).asString(), UUID.randomUUID().toString());
        return call("create", id, () -> {
            String realm = realmFor(context);
            // Content is converted before any store access, so bad content fails with 400 before
            // any parent sub-config is created.
            Map<String, Set<String>> attributes = getAttributesFromContent(realm, request.getContent());
            // With create=true, intermediate sub-configs that are missing along the path are added
            // first.
            ServiceConfig parent = parentConfig(context, getServiceConfigManager(context), true);
            // The existence test ignores case, so an existing "Foo" blocks creating "foo" with
            // 412.
            if (findSubConfig(parent, id) != null) {
                throw new PreconditionFailedException("Configuration '" + id + "' already exists");
            }
            // The schema's name becomes the sub-config's schema id, which isOfThisSchema compares
            // later. A store refusal here turns into 400.
            write(() -> parent.addSubConfig(id, schema.getName(), 0, attributes));
            // The response is read back from the store after the write rather than built from the
            // request content.
            return response(id, getJsonValue(id, realm, parent.getSubConfig(id), context, null, false));
        });
    }

    /**
     * Reads a configuration.
     *
     * @param context the request context, giving the caller and realm.
     * @param resourceId the configuration's id.
     * @return a promise of the configuration, or a 404 if there is none.
     */
    @Read(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId) {
        return call("read", resourceId, () -> response(resourceId, getJsonValue(resourceId, realmFor(context),
                checkedInstanceSubConfig(context, getServiceConfigManager(context), resourceId), context, null,
                false)));
    }

    /**
     * Replaces a configuration's attributes; a stored password the request leaves out is kept.
     *
     * @param context the request context, giving the caller and realm.
     * @param resourceId the configuration's id.
     * @param request the update request, whose content holds the attributes.
     * @return a promise of the updated configuration, or a 404 if there is none, a 400 for bad content.
     */
    @Update(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        return call("update", resourceId, () -> {
            String realm = realmFor(context);
            ServiceConfig config = checkedInstanceSubConfig(context, getServiceConfigManager(context), resourceId);
            Map<String, Set<String>> attributes = getAttributesFromContent(realm, request.getContent());
            // Only values stored on this config count, not schema defaults, so a password that
            // exists only as a default is not copied back.
            Map<String, Set<String>> stored = config.getAttributesWithoutDefaults();
            for (AttributeSchema attribute : schema.getAttributeSchemas()) {
                String name = attribute.getName();
                // A password is carried over only when it is stored and the request names it under
                // no casing. For example, stored "userPassword" with a request that omits it keeps
                // the stored value, while a request that sends "USERPASSWORD" replaces it.
                if (attribute.getSyntax() == AttributeSchema.Syntax.PASSWORD && stored.containsKey(name)
                        && attributes.keySet().stream().noneMatch(name::equalsIgnoreCase)) {
                    attributes.put(name, stored.get(name));
                }
            }
            write(() -> config.setAttributes(attributes));
            return response(resourceId, getJsonValue(resourceId, realm, config, context, null, false));
        });
    }

    /**
     * Deletes a configuration, answering it as it was.
     *
     * @param context the request context, giving the caller and realm.
     * @param resourceId the configuration's id.
     * @return a promise of the deleted configuration, or a 404 if there is none.
     */
    @Delete(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId) {
        return call("delete", resourceId, () -> {
            ServiceConfigManager scm = getServiceConfigManager(context);
            ServiceConfig config = checkedInstanceSubConfig(context, scm, resourceId);
            // The content is read before removal so the response can return the deleted
            // configuration.
            JsonValue content = getJsonValue(resourceId, realmFor(context), config, context, null, false);
            // Removal uses the stored name, which may differ in case from resourceId. The parent
            // exists because the lookup above found the config under it.
            parentConfig(context, scm, false).removeSubConfig(config.getName());
            return response(resourceId, content);
        });
    }

    /**
     * Lists the configurations that match the request's filter; one that cannot be read is skipped.
     *
     * @param context the request context, giving the caller and realm.
     * @param request the query request, whose filter (if any) selects the configurations.
     * @param handler receives each matching configuration.
     * @return a promise of the query response, once all were handled.
     */
    @Query(operationDescription = @Operation, type = QueryType.FILTER, queryableFields = "*")
    public Promise<QueryResponse, ResourceException> query(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return call("query", "", () -> {
            ServiceConfig parent = parentConfig(context, getServiceConfigManager(context), false);
            JsonValueQueryFilterVisitor visitor = new JsonValueQueryFilterVisitor();
            // When the parent path was never created, the query returns no results instead of a
            // 404.
            for (String name : parent == null ? Set.<String>of() : parent.getSubConfigNames()) {
                ServiceConfig config = parent.getSubConfig(name);
                try {
                    // Sub-configs of other sub-schemas under the same parent are left out, not
                    // reported.
                    JsonValue content = isOfThisSchema(config)
                            ? getJsonValue(name, realmFor(context), config, context, null, false) : null;
                    // Without a filter, every configuration of this schema matches.
                    if (content != null && (request.getQueryFilter() == null
                            || request.getQueryFilter().accept(visitor, content))) {
                        handler.handleResource(response(name, content));
                    }
                } catch (ResourceException | RuntimeException e) {
                    debug.warn("Skipping configuration {} of {} that cannot be read", name, serviceName, e);
                }
            }
            // The response carries no paging cookie or count.
            return Responses.newQueryResponse();
        });
    }

    /** A stored configuration as JSON, with its {@code _id} and {@code _type}. */
    protected JsonValue getJsonValue(String resourceId, String realm, ServiceConfig config, Context context,
            String authModuleResourceName, boolean autoCreatedAuthModule) throws InternalServerErrorException {
        JsonValue result = converter.toJson(realm, config.getAttributes(), false);
        // _id is set after conversion, so it overrides any _id the converter produced.
        result.put(ID, resourceId);
        try {
            result.put("_type", getTypeValue(context).getObject());
        } catch (SSOException | SMSException e) {
            // A schema read failure here is a server fault (500), not the client's.
            throw new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage(), e);
        }
        return result;
    }

    /** Request content as attributes; fields starting with "_" are not stored. */
    protected Map<String, Set<String>> getAttributesFromContent(String realm, JsonValue content)
            throws BadRequestException, InternalServerErrorException {
        try {
            // Malformed content is the client's mistake, so it maps to 400.
            return converter.fromJson(realm, content);
        } catch (JsonException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    /** The service's config manager, acting as the caller. */
    protected ServiceConfigManager getServiceConfigManager(Context context) throws SSOException, SMSException {
        // Built with the caller's token, so the store applies the caller's permissions to every
        // read and write.
        return new ServiceConfigManager(serviceName, context.asContext(SSOTokenContext.class).getCallerSSOToken());
    }

    /** The configuration of an id in this collection; NotFound if there is none. */
    protected ServiceConfig checkedInstanceSubConfig(Context context, ServiceConfigManager scm, String resourceId)
            throws SSOException, SMSException, NotFoundException {
        ServiceConfig parent = parentConfig(context, scm, false);
        ServiceConfig config = parent == null ? null : findSubConfig(parent, resourceId);
        if (config == null || !isOfThisSchema(config)) {
            throw new NotFoundException("Configuration '" + resourceId + "' not found");
        }
        return config;
    }

    /** The realm path of the request; the root realm for global configurations. */
    protected String realmFor(Context context) {
        // Global configurations always live in the root realm. A request with no realm context
        // also falls back to the root realm.
        return type == SchemaType.GLOBAL || !context.containsContext(RealmContext.class) ? Realms.root().asPath()
                : RealmContext.getRealm(context).asPath();
    }

    /** Describes the items: read, update, delete, and create with the client's id. */
    protected Items.Builder getItemsDescriptor() {
        return Items.items()
                .pathParameter(Parameter.parameter().name("id").type("string").source(ParameterSource.PATH).build())
                .read(org.braledex.api.models.Read.read().build())
                .update(org.braledex.api.models.Update.update().build())
                .delete(org.braledex.api.models.Delete.delete().build())
                .create(org.braledex.api.models.Create.create().mode(CreateMode.ID_FROM_CLIENT).build());
    }

    /** The realm's (or global) config, then one sub-config per sub-schema of the path before the last. */
    private ServiceConfig parentConfig(Context context, ServiceConfigManager scm, boolean create)
            throws SMSException, SSOException {
        // The starting point is the global config for GLOBAL schemas and the request realm's
        // organization config otherwise.
        ServiceConfig config = type == SchemaType.GLOBAL ? scm.getGlobalConfig(null)
                : scm.getOrganizationConfig(realmFor(context), null);
        // The last schema of the path is the collection's own, so only the ones before it are
        // walked. For example, path [container, dataStore] walks only into "container". A
        // one-element or empty path returns the starting config itself.
        for (int i = 0; config != null && i < subSchemaPath.size() - 1; i++) {
            String name = subSchemaPath.get(i).getName();
            if (create && findSubConfig(config, name) == null) {
                // An intermediate sub-config is named and typed by its sub-schema's name, with
                // priority 0 and no attributes.
                config.addSubConfig(name, name, 0, new HashMap<>());
            }
            // When the sub-config is missing and create is false, this becomes null and the loop
            // stops, so the caller gets null.
            config = findSubConfig(config, name);
        }
        return config;
    }

    private ServiceConfig findSubConfig(ServiceConfig parent, String name) throws SMSException, SSOException {
        // The presence test ignores case, and the lookup then uses the name as given.
        return parent.getSubConfigNames().stream().anyMatch(name::equalsIgnoreCase) ? parent.getSubConfig(name) : null;
    }

    /** Sub-configs of other sub-schemas may share the parent config. */
    private boolean isOfThisSchema(ServiceConfig config) {
        // A blank schema name or a config with no schema id counts as a match. Otherwise the ids
        // are compared ignoring case.
        return StringUtils.isEmpty(schema.getName()) || StringUtils.isEmpty(config.getSchemaID())
                || config.getSchemaID().equalsIgnoreCase(schema.getName());
    }

    private ResourceResponse response(String id, JsonValue content) {
        // The revision is the content's hash: equal content gives an equal revision. It is not a
        // stored version, which fits mvccSupported = false.
        return Responses.newResourceResponse(id, String.valueOf(content.getObject().hashCode()), content);
    }

    /** A write the store refuses breaks the schema: the client's mistake. */
    private static void write(SmsWrite write) throws SSOException, BadRequestException {
        try {
            // Only SMSException becomes 400; SSOException passes through unchanged.
            write.run();
        } catch (SMSException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @FunctionalInterface
    private interface SmsWrite {
        void run() throws SMSException, SSOException;
    }
}
