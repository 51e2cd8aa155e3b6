/*
 * Exposes one agent type as a REST resource, mapping create, read, update, delete, query and the
 * schema, template and type actions onto agent identities in the caller's realm. Each request
 * takes its realm and caller token from the context, has its JSON payload checked by
 * validateRequest, and has it turned into attribute sets by the converter before an AMIdentity is
 * read or written. Read results are rendered by the subclass's createJsonFromMappedAttributes and
 * given a `_type` value from the nested resource provider. Subclasses supply the identity type,
 * the schema JSON and the two create variants. A single API description, built once in the
 * constructor, answers every descriptor call.
 */
package org.braledex.openam.core.rest.sms;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.configuration.AgentConfiguration;
import com.sun.identity.common.configuration.ConfigurationException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.braledex.api.annotations.Operation;
import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.QueryType;
import org.braledex.api.models.Action;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.Create;
import org.braledex.api.models.Delete;
import org.braledex.api.models.Items;
import org.braledex.api.models.Parameter;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Query;
import org.braledex.api.models.Read;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.api.models.Update;
import org.braledex.api.models.VersionedPath;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.JweAlgorithmType;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.agent.AgentConstants;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.DefaultConfigServiceHolder;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.errors.AgentResourceExceptionMappingHandler;
import org.braledex.openam.forgerockrest.utils.JsonValueQueryFilterVisitor;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.query.QueryResponsePresentation;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.utils.LocalizationUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.i18n.LocalizableString;
import org.braledex.util.i18n.PreferredLocales;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for each agent-type endpoint. A subclass picks the agent type, the identity type
 * and the descriptor key prefix through the constructor, and implements create, getSchema,
 * createJsonFromMappedAttributes and getIdType.
 */
abstract class SmsAbstractAgentProvider implements Describable<ApiDescription, Request> {

    /**
     * Attribute that records an agent's type. createInstance sets it for integration agents, and
     * removeInheritedAttributes never strips it.
     */
    static final String AGENT_TYPE = "AgentType";
    /**
     * Payload section holding the client type and the agent group. Both
     * validateSigningEncryptionAlgorithms and getGroupId read it.
     */
    private static final String CORE_CONFIG_ATTRIBUTE = "coreOAuth2ClientConfig";
    private static final String AGENT_GROUP_ATTRIBUTE = "agentgroup";
    private static final String CLIENT_TYPE = "clientType";
    /**
     * Compared case-sensitively with the clientType value, so only this exact spelling marks a
     * client as public.
     */
    private static final String CLIENT_TYPE_PUBLIC = "Public";
    /**
     * Payload section whose nested keys are the algorithm properties listed below.
     * getLocalizedTitleForAttribute also uses it to find their titles in the schema.
     */
    private static final String SIGNING_ENCRYPTION_CONFIG_ATTRIBUTE = "signEncOAuth2ClientConfig";
    private static final String ID_TOKEN_ENCRYPTION_ALGORITHM_ATTRIBUTE = "idTokenEncryptionAlgorithm";
    private static final String REQUEST_PARAMETER_ENCRYPTION_ALGORITHM_ATTRIBUTE = "requestParameterEncryptedAlg";
    private static final String USER_INFO_ENCRYPTION_ALGORITHM_ATTRIBUTE = "userinfoEncryptedResponseAlg";
    private static final String TOKEN_INTROSPECTION_ENCRYPTION_ALGORITHM_ATTRIBUTE = "tokenIntrospectionEncryptedResponseAlg";

    private static final String TOKEN_ENDPOINT_AUTH_SIGNING_ALGORITHM = "tokenEndpointAuthSigningAlgorithm";
    private static final String ID_TOKEN_SIGNING_ALGORITHM = "idTokenSignedResponseAlg";
    private static final String USER_INFO_SIGNING_ALGORITHM = "userinfoSignedResponseAlg";
    private static final String REQUEST_PARAMETER_SIGNING_ALGORITHM = "requestParameterSignedAlg";
    private static final String TOKEN_INTROSPECTION_SIGNING_ALGORITHM = "tokenIntrospectionSignedResponseAlg";

    /**
     * Keys inside the signing and encryption section. Each is checked in list order by
     * checkSigningAlgorithmValid, which runs after all encryption keys.
     */
    private static final List<String> SIGNING_ALGORITHM_PROPERTIES = ImmutableList.of(
            TOKEN_ENDPOINT_AUTH_SIGNING_ALGORITHM,
            ID_TOKEN_SIGNING_ALGORITHM,
            USER_INFO_SIGNING_ALGORITHM,
            REQUEST_PARAMETER_SIGNING_ALGORITHM,
            TOKEN_INTROSPECTION_SIGNING_ALGORITHM);

    /**
     * Keys inside the signing and encryption section. Each is checked in list order by
     * checkEncryptionAlgorithmValid before any signing key is checked.
     */
    private static final List<String> ENCRYPTION_ALGORITHM_PROPERTIES = ImmutableList.of(
            ID_TOKEN_ENCRYPTION_ALGORITHM_ATTRIBUTE,
            REQUEST_PARAMETER_ENCRYPTION_ALGORITHM_ATTRIBUTE,
            USER_INFO_ENCRYPTION_ALGORITHM_ATTRIBUTE,
            TOKEN_INTROSPECTION_ENCRYPTION_ALGORITHM_ATTRIBUTE);

    private final Logger debug = LoggerFactory.getLogger(SmsAbstractAgentProvider.class);
    private final AMResourceBundleCache resourceBundleCache;
    private final Locale defaultLocale;
    /**
     * Lists every identity of a given IdType in a realm with its attributes. query filters that
     * list down to this provider's agent type.
     */
    private final SmsAgentsEndpointFunctions.AgentQueryFunction agentQuery;
    /**
     * Supplies the schemas, converter, agent-type lookup and repository that this class uses.
     */
    private final SmsAgentsEndpointFunctions endpoint;
    private final String agentType;
    private final IdType idType;
    private final String debugPrefix;
    /**
     * Schema of this agent type. It drives the converter, the null-attribute lookup, the resource
     * provider and the collection flag in getType.
     */
    private final ServiceSchema schema;
    private final SmsJsonConverter converter;
    /**
     * Nested provider that serves the template action and the `_type` value added to every
     * rendered agent.
     */
    private final SmsResourceProvider resourceProvider;
    /**
     * Built once in the constructor and returned unchanged by api and handleApiRequest.
     */
    private final ApiDescription description;
    private final LocalizableString title;
    private final AgentResourceExceptionMappingHandler exceptionMappingHandler;
    private final ServiceSchema agentServiceSchema;
    private final DataStoreLookup dataStoreLookup;

    SmsAbstractAgentProvider(@Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
                     @Named("DefaultLocale") Locale defaultLocale,
                     SmsAgentsEndpointFunctions.AgentQueryFunction agentQuery, SmsAgentsEndpointFunctions endpoint,
                     AgentResourceExceptionMappingHandler exceptionMappingHandler, String agentType, IdType idType,
                     String apiDescriptorPrefix, String debugPrefix, DataStoreLookup dataStoreLookup)
            throws SMSException, IdRepoException, SSOException {
        this.resourceBundleCache = resourceBundleCache;
        this.defaultLocale = defaultLocale;
        this.agentQuery = agentQuery;
        this.endpoint = endpoint;
        this.exceptionMappingHandler = exceptionMappingHandler;
        this.agentType = agentType;
        this.idType = idType;
        // Wraps the given prefix for log lines, so "Web" becomes "::Web::".
        this.debugPrefix = "::" + debugPrefix + "::";
        // The agent schema must be fetched before the converter, because the converter is built
        // from it.
        schema = endpoint.getAgentSchema(agentType);
        this.agentServiceSchema = endpoint.getAgentServiceSchema();
        converter = endpoint.getJsonConverter(schema);
        this.dataStoreLookup = dataStoreLookup;
        // Must come after the converter and the data store lookup are assigned, because the
        // provider is built with them. For agent groups this also calls getUninheritableAttributes,
        // whose null check on getResourceProvider() exists because of this ordering.
        resourceProvider = getResourceProvider(schema);
        // Title key is prefix + agent type + ".title". It is reused as the name field in getType.
        title = new LocalizableString(apiDescriptorPrefix + agentType + ".title", getClass());
        final LocalizableString queryDescription = new LocalizableString(apiDescriptorPrefix + "query.description",
                getClass());
        // getSchema is called while building this description, before any subclass constructor
        // body has run, so an implementation can rely only on state assigned above.
        description = ApiDescription.apiDescription()
                .id("fake")
                .version("v")
                .paths(Paths.paths()
                        .put("", VersionedPath.versionedPath()
                                .put(VersionedPath.UNVERSIONED, Resource.resource()
                                        .title(title)
                                        .description(new LocalizableString(apiDescriptorPrefix + "description",
                                                getClass()))
                                        .mvccSupported(false)
                                        .items(Items.items()
                                                .pathParameter(Parameter.parameter()
                                                        .name("id")
                                                        .type("string")
                                                        .source(ParameterSource.PATH)
                                                        .build())
                                                .read(Read.read().build())
                                                .update(Update.update().build())
                                                .delete(Delete.delete().build())
                                                .create(Create.create().mode(CreateMode.ID_FROM_CLIENT).build())
                                                .build())
                                        .resourceSchema(Schema.schema()
                                                .schema(getSchema(Optional.empty()))
                                                .build())
                                        .query(Query.query()
                                                .type(QueryType.FILTER)
                                                .description(queryDescription)
                                                .queryableFields()
                                                .build())
                                        .action(Action.action()
                                                .name("schema")
                                                .description(SmsResourceProvider.SCHEMA_DESCRIPTION)
                                                .build())
                                        .action(Action.action()
                                                .name("template")
                                                .description(SmsResourceProvider.TEMPLATE_DESCRIPTION)
                                                .build())
                                        .build())
                                .build())
                        .build()).build();
    }

    /**
     * Creates an agent named by the client-supplied id, then answers with a fresh read, so the
     * response shows the stored attributes rather than the request body.
     */
    @org.braledex.api.annotations.Create(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        Realm realm = getRealm(context);
        SSOToken callerToken = getCallerSSOToken(context);
        try {
            String agentName = request.getNewResourceId();
            // Runs before the payload is changed, so the group, id and algorithm checks see the
            // request exactly as sent.
            validateRequest(request, context, agentName);
            JsonValue payload = request.getContent();

            // serverUrl and agentUrl are taken out of the payload before conversion, so they never
            // become stored attributes. An absent key gives null, which the emptiness check below
            // treats as no server URL.
            String serverURL = payload.get("serverUrl").asString();
            payload.remove("serverUrl");
            String agentURL = payload.get("agentUrl").asString();
            payload.remove("agentUrl");

            // Request values are laid over the defaults for the type, so any attribute the caller
            // omits keeps its default. For example, defaults {a=[1], b=[2]} with content {b=[3]}
            // give {a=[1], b=[3]}.
            Map<String, Set<String>> content = converter.fromJson(payload);

            /* Load default agent values */
            Map<String, Set<String>> attributes =
                    new HashMap<>(AgentConfiguration.getDefaultValues(agentType,
                                                                      IdType.AGENTGROUP.equals(getIdType())));
            attributes.putAll(content);

            // Only integration agents get the AgentType attribute here. Only an integration agent
            // with a non-empty server URL has its agent URL validated and passed to the
            // seven-argument create. Every other case, including all non-integration agents,
            // discards both URLs.
            if (AgentConfiguration.isIntegrationAgent(agentType)) {
                attributes.put(AGENT_TYPE, new HashSet<>(Collections.singleton(agentType)));
                if (StringUtils.isEmpty(serverURL)) {
                    create(callerToken, realm, agentName, agentType, attributes);
                } else {
                    validateAgentUrl(agentURL);
                    create(callerToken, realm, agentName, agentType, attributes, serverURL, agentURL);
                }
            } else {
                create(callerToken, realm, agentName, agentType, attributes);
            }
            return readInstance(context, agentName);
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (IdRepoException e) {
            // Identity repository failures go through the mapping handler, which chooses the REST
            // error. SSO, SMS, configuration and URL failures all become 500 responses that carry
            // the message.
            return exceptionMappingHandler.handleError(e).asPromise();
        } catch (SSOException e) {
            debug.warn(debugPrefix + " SSOException on create", e);
            return new InternalServerErrorException("Unable to create SMS config: " + e.getMessage()).asPromise();
        } catch (SMSException e) {
            debug.warn(debugPrefix + " SMSException on create", e);
            return new InternalServerErrorException("Unable to create SMS config: " + e.getMessage()).asPromise();
        } catch (ConfigurationException | MalformedURLException e) {
            debug.warn(debugPrefix + " ConfigurationException on create", e);
            return new InternalServerErrorException("Unable to create SMS config: " + e.getMessage()).asPromise();
        }
    }

    /**
     * Variant used for integration agents that have a server URL. The implementation receives the
     * merged attribute map and both URLs.
     */
    abstract void create(SSOToken callerToken, Realm realm, String agentName, String agentType,
                Map<String, Set<String>> attributes, String serverURL, String agentURL)
            throws SMSException, SSOException, ConfigurationException, IdRepoException, MalformedURLException;

    /**
     * Variant used for every other create. The attribute map already holds the defaults overlaid
     * with the request values.
     */
    abstract void create(SSOToken callerToken, Realm realm, String agentName, String agentType,
                Map<String, Set<String>> attributes)
            throws SMSException, SSOException, ConfigurationException, IdRepoException;

    /**
     * Hook that createInstance calls before the URL-based create. In this class it accepts every
     * value, and a subclass can override it to reject a URL with BadRequestException.
     */
    void validateAgentUrl(String agentUrl) throws BadRequestException {

    }

    /**
     * Reads one agent and rejects it as not found if it does not exist or belongs to another agent
     * type. The revision is the hash code of the rendered object, so it changes whenever the
     * rendered content changes.
     */
    @org.braledex.api.annotations.Read(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId) {
        AMIdentity agentIdentity = getIdentity(context, resourceId);
        try {
            assertIdentityIsValid(agentIdentity);

            Map<String, Set<String>> attrs = agentIdentity.getAttributes();
            // Collects resource names of single-valued attributes that came back with no values,
            // so the renderer can treat them as null.
            Set<String> nullAttributes = getNullAttributes(attrs);
            JsonValue result = createJsonFromMappedAttributes(attrs, context, nullAttributes);
            addTypeProperty(context, resourceId, result);
            // Both the read and update paths build their revision the same way.
            return Responses.newResourceResponse(resourceId, String.valueOf(result.getObject().hashCode()), result)
                    .asPromise();
        } catch (IdRepoException e) {
            return exceptionMappingHandler.handleError(e).asPromise();
        } catch (SSOException e) {
            debug.warn(debugPrefix + " SSOException on read", e);
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        } catch (InternalServerErrorException e) {
            return e.asPromise();
        } catch (NotFoundException e) {
            return e.asPromise();
        }
    }

    /**
     * Keeps entries whose value set is empty and whose schema type is SINGLE, and returns their
     * resource names. For example, {x=[], y=[v]} with x single-valued gives {resource name of x}.
     * Empty multi-valued attributes are left out.
     */
    private Set<String> getNullAttributes(Map<String, Set<String>> attrs) {
        return attrs.entrySet().stream()
                .filter(entry -> entry.getValue().isEmpty())
                .filter(entry -> schema.getAttributeSchema(entry.getKey()).getType().equals(AttributeSchema.Type.SINGLE))
                .map(entry -> schema.getAttributeSchema(entry.getKey()).getResourceName())
                .collect(Collectors.toSet());
    }

    /**
     * Replaces an agent's stored attributes with the converted payload. Attributes the payload
     * omits are removed so they fall back to inherited values.
     */
    @org.braledex.api.annotations.Update(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
                UpdateRequest request) {
        // The identity is built before the try block, so its construction is not covered by the
        // catch clauses below.
        AMIdentity agentIdentity = getIdentity(context, resourceId);
        JsonValue payload = request.getContent();
        // Both URL fields are dropped before validation and conversion, so an update can never
        // change them.
        payload.remove("serverUrl");
        payload.remove("agentUrl");
        try {
            validateRequest(request, context, resourceId);
            assertIdentityIsValid(agentIdentity);
            Map<String, Set<String>> content = converter.fromJson(payload);
            // Device URLs must be normalised before setAttributes, because the stored values come
            // from this map.
            addAgentRootUrl(content);
            agentIdentity.setAttributes(content);
            // The removal has to come after setAttributes and before store, so the single store
            // call saves both the new values and the removals.
            removeInheritedAttributes(agentIdentity, content);
            agentIdentity.store();
            // Null attributes are worked out from the request content, while the rendered values
            // come from the stored identity.
            Set<String> nullAttributes = getNullAttributes(content);
            JsonValue result = createJsonFromMappedAttributes(agentIdentity.getAttributes(), context, nullAttributes);
            addTypeProperty(context, resourceId, result);
            return Responses.newResourceResponse(resourceId, String.valueOf(result.getObject().hashCode()), result)
                    .asPromise();
        } catch (BadRequestException | NotFoundException | InternalServerErrorException e) {
            return e.asPromise();
        } catch (IdRepoException e) {
            return exceptionMappingHandler.handleError(e).asPromise();
        } catch (SSOException e) {
            debug.warn(debugPrefix + " SSOException on update", e);
            return new InternalServerErrorException("Unable to update SMS config: " + e.getMessage()).asPromise();
        }
    }

    /**
     * Prefixes each URL of the device URL set with "agentRootURL=" and makes it end with "/".
     * @param content
     *         The payload of the update request. The device url set is
     *         replaced when it is present and not empty.
     */
    private void addAgentRootUrl(Map<String, Set<String>> content) {
        // A null or empty set leaves the map unchanged.
        Set<String> cdssoRootUrls = content.get(AgentConfiguration.DEVICE_KEY);

        if (cdssoRootUrls != null && !cdssoRootUrls.isEmpty()) {
            Set<String> newCdssoRootUrls = new HashSet<>();

            // Each URL gets the prefix only if it lacks it and a trailing slash only if it lacks
            // one, so normalising twice gives the same result. For example, "X" becomes
            // "agentRootURL=X/", and "agentRootURL=X/" stays as it is. Two inputs that normalise
            // to the same string collapse into one entry.
            for (String url : cdssoRootUrls) {
                StringBuilder newUrl = new StringBuilder(url);

                if (!url.startsWith("agentRootURL=")) {
                    newUrl.insert(0, "agentRootURL=");
                }
                if (!url.endsWith("/")) {
                    newUrl.append("/");
                }
                newCdssoRootUrls.add(newUrl.toString());
            }

            content.put(AgentConfiguration.DEVICE_KEY, newCdssoRootUrls);
        }
    }

    /**
     * Remove any identity attributes that are not present in the update. This
     * tells the SM that the update wants the config service to use those
     * attributes' inherited values.
     */
    private void removeInheritedAttributes(AMIdentity agentIdentity, Map<String, Set<String>> toUpdate)
            throws IdRepoException, SSOException {

        // An empty update skips the removal, so an empty payload does not strip every attribute.
        if (toUpdate.size() > 0) {
            Map<String, Set<String>> current = agentIdentity.getAttributes();
            MapDifference<String, Set<String>> mapDifference = Maps.difference(current, toUpdate);
            // Keys in the current attributes that are missing from the update. For example,
            // current {a, b, c} with update {a, b} gives {c}. Keys present on both sides are not
            // removed, even when their values differ.
            Set<String> inheritedAttributes = new HashSet<>(mapDifference.entriesOnlyOnLeft().keySet());

            /*
             * Never remove the AgentType attribute or the password attribute.
             * These attributes are never inherited.
             */
            inheritedAttributes.remove(AGENT_TYPE);
            // The password attribute is kept as well, so an update that omits it does not clear
            // it.
            inheritedAttributes.remove("userpassword");

            if (inheritedAttributes.size() > 0) {
                agentIdentity.removeAttributes(inheritedAttributes);
            }
        }
    }

    /**
     * Deletes an agent and answers with its last state.
     */
    @org.braledex.api.annotations.Delete(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId) {
        AMIdentity agentIdentity = getIdentity(context, resourceId);
        try {
            assertIdentityIsValid(agentIdentity);
            // The read runs before the delete, so the returned promise holds the agent as it was
            // before removal.
            Promise<ResourceResponse, ResourceException> readResponse = readInstance(context, resourceId);
            // Deletion goes through the realm's agents repository with the caller's token, using
            // the identity type given to the constructor.
            endpoint.getAgentsRepo(getRealm(context)).delete(getCallerSSOToken(context), idType, resourceId);
            return readResponse;
        } catch (IdRepoException e) {
            return exceptionMappingHandler.handleError(e).asPromise();
        } catch (SSOException e) {
            debug.warn(debugPrefix + " SSOException on delete", e);
            return new InternalServerErrorException("Unable to delete SMS config: " + e.getMessage()).asPromise();
        } catch (NotFoundException e) {
            return e.asPromise();
        }
    }

    /**
     * Returns default attribute values for a new agent, built by the nested provider's
     * createTemplate.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> template(Context context) {
        return resourceProvider.template();
    }

    /**
     * Unlike the descriptor's schema, which was built without a context, this passes the request
     * context to getSchema.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> schema(Context context) {
        return Responses.newActionResponse(getSchema(Optional.of(context))).asPromise();
    }

    /**
     * Describes the type itself. collection is true when the schema supports multiple
     * configurations.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> getType() {
        return Responses.newActionResponse(JsonValue.json(JsonValue.object(
                JsonValue.field("_id", agentType),
                JsonValue.field("name", title),
                JsonValue.field("collection", schema.supportsMultipleConfigurations()))))
                .asPromise();
    }

    /**
     * Lists agents of this type. The filter is applied in memory to each rendered agent, and a
     * null filter accepts every agent.
     */
    @org.braledex.api.annotations.Query(operationDescription = @Operation, type = QueryType.FILTER,
            queryableFields = "*")
    public Promise<QueryResponse, ResourceException> query(Context context, QueryRequest request,
                QueryResourceHandler handler) {
        Realm realm = getRealm(context);
        SSOToken callerToken = getCallerSSOToken(context);
        try {
            List<ResourceResponse> resourceResponses = new ArrayList<>();
            // Returns every identity of this IdType in the realm. The loop below keeps only those
            // whose stored agent type equals this provider's type.
            Map<String, Map<String, Set<String>>> results = agentQuery.apply(realm, callerToken, idType);
            JsonValueQueryFilterVisitor queryVisitor = new JsonValueQueryFilterVisitor();

            for (Map.Entry<String, Map<String, Set<String>>> result : results.entrySet()) {
                String agentTypeFromAttributes = endpoint.getAgentType(result.getValue());
                if (agentTypeFromAttributes.equals(agentType)) {
                    // Each match is rendered by the converter rather than by the subclass renderer
                    // used on read. `_id` and `_type` are added before filtering, so a filter can
                    // test them.
                    JsonValue agentAttributesJson = converter.toJson(realm.asPath(), result.getValue(), false,
                            JsonValue.json(JsonValue.object()));
                    agentAttributesJson.put("_id", result.getKey());
                    addTypeProperty(context, agentTypeFromAttributes, agentAttributesJson);
                    ResourceResponse resResponse = Responses.newResourceResponse(result.getKey(),
                            String.valueOf(agentAttributesJson.getObject().hashCode()), agentAttributesJson);
                    if (request.getQueryFilter() == null
                            || request.getQueryFilter().accept(queryVisitor, resResponse.getContent())) {
                        resourceResponses.add(resResponse);
                    }
                }
            }
            // The collected list, not the raw result map, goes to
            // QueryResponsePresentation.perform, which produces the response through the handler.
            return QueryResponsePresentation.perform(handler, request, resourceResponses);
        } catch (IdRepoException e) {
            return exceptionMappingHandler.handleError(e).asPromise();
        } catch (SSOException e) {
            debug.warn(debugPrefix + " SSOException on query", e);
            return new InternalServerErrorException("Unable to query SMS config: " + e.getMessage()).asPromise();
        } catch (InternalServerErrorException e) {
            return e.asPromise();
        }
    }

    /**
     * Gets the JSON schema for this agent type.
     * @param context
     *         The request context, if any.
     * @return JSON representation of the schema.
     */
    abstract JsonValue getSchema(Optional<Context> context);

    /**
     * Create JSON from a map of attribute names to values.
     * @param attributes
     *         A map of attribute names to values.
     * @return JSON object representation of the input.
     * @throws IdRepoException
     *         When the identity repository could not be read.
     * @throws SSOException
     *         When the provided SSOToken is invalid.
     */
    abstract JsonValue createJsonFromMappedAttributes(Map<String, Set<String>> attributes, Context context,
            Set<String> nullAttributes) throws IdRepoException, SSOException;

    /**
     * Rejects a group payload that sets any uninheritable attribute. The error lists the offending
     * JSON pointers joined with ", ".
     */
    private void checkGroupPayloadForUninheritableAttributes(
            final JsonValue payload) throws BadRequestException {
        // An attribute is flagged when its pointer resolves in the payload, because get with a
        // pointer yields null when the path is absent.
        Set<String> invalidAttributesInPayload = getUninheritableAttributes().stream()
                .filter(attr -> payload.get(attr.getJsonPointer()) != null)
                .map(attr -> attr.getJsonPointer().toString())
                .collect(Collectors.toSet());

        if (!invalidAttributesInPayload.isEmpty()) {
            throw new BadRequestException("Payload included invalid fields: "
                    + org.apache.commons.lang.StringUtils.join(invalidAttributesInPayload, ", "));
        }
    }

    /**
     * Get the attributes which cannot be inherited by an agent from a group.
     * @return The set of uninheritable attributes.
     */
    Set<Attribute> getUninheritableAttributes() {
        // Maps each attribute's schema name to its resource name, taken from the resource
        // provider's schema.
        Map<String, String> nameToResourceName = new HashMap<>();
        if (getResourceProvider() != null) {
            getResourceProvider().schema.getAttributeSchemas().forEach(attributeSchema ->
                    nameToResourceName.put(attributeSchema.getName(), attributeSchema.getResourceName()));
        }

        // Maps each attribute name to the section the converter places it in.
        Map<String, String> nameToSection = getConverter().getAttributeNameToSection();

        // One Attribute per name in AgentConstants.UNINHERITABLE_ATTRIBUTE_NAMES, built from the
        // name, its resource name and its section. A name missing from either map gets null for
        // that part.
        return AgentConstants.UNINHERITABLE_ATTRIBUTE_NAMES
                .stream()
                .map(name -> new Attribute(name, nameToResourceName.get(name), nameToSection.get(name)))
                .collect(Collectors.toSet());
    }

    /**
     * Read the _type property and add to the JsonValue.
     * @param context The request context.
     * @param resourceId The resource id.
     * @param value The JsonValue to amend.
     * @throws InternalServerErrorException if the _type property can't be retrieved.
     */
    void addTypeProperty(Context context, String resourceId, JsonValue value) throws InternalServerErrorException {
        // The type value comes from the nested resource provider for this context. SSO or SMS
        // failures are logged against resourceId and turned into a 500.
        try {
            value.add("_type", resourceProvider.getTypeValue(context).getObject());
        } catch (SSOException | SMSException e) {
            debug.error("Error reading type for " + resourceId, e);
            throw new InternalServerErrorException();
        }
    }

    /**
     * Builds an identity handle from the context's realm and token. The handle is not checked for
     * existence, so callers must run assertIdentityIsValid before relying on it.
     */
    AMIdentity getIdentity(Context context, String resourceId) {
        Realm realm = getRealm(context);
        SSOToken callerToken = getCallerSSOToken(context);
        // Uses the subclass's getIdType rather than the idType field.
        return new AMIdentity(callerToken, resourceId, getIdType(), realm.asPath());
    }

    abstract IdType getIdType();

    /**
     * A missing identity and an identity of a different agent type both give NotFoundException. An
     * endpoint for one type therefore cannot read, update or delete an agent of another type.
     */
    void assertIdentityIsValid(AMIdentity identity) throws IdRepoException, SSOException, NotFoundException {
        if (!identity.isExists() || !getAgentType(identity.getAttributes()).equals(agentType)) {
            throw new NotFoundException();
        }
    }

    /**
     * Builds the nested provider. For agent groups it is given the uninheritable attributes, which
     * its template then drops. Other identity types get an empty set.
     */
    private SmsResourceProvider getResourceProvider(ServiceSchema schema) {
        Set<Attribute> groupPropertiesToRemove;
        if (idType == IdType.AGENTGROUP) {
            groupPropertiesToRemove = getUninheritableAttributes();
        } else {
            groupPropertiesToRemove = Collections.emptySet();
        }
        // No sub-schemas, no URI path and no instance name are passed, so the provider works
        // directly on this agent's schema.
        return new AgentsResourceActionProvider(schema, schema.getServiceType(), Collections.<ServiceSchema>emptyList(),
                null, false, converter, debug, resourceBundleCache, defaultLocale, description, groupPropertiesToRemove,
                agentServiceSchema, dataStoreLookup);
    }

    private String getAgentType(Map<String, Set<String>> attributes) throws IdRepoException, SSOException {
        return endpoint.getAgentType(attributes);
    }

    String getAgentType() {
        return agentType;
    }

    SmsJsonConverter getConverter() {
        return converter;
    }

    SmsResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    /**
     * Both lookups assume the request went through contexts that set a realm and a caller SSO
     * token.
     */
    Realm getRealm(Context context) {
        return context.asContext(RealmContext.class).getRealm();
    }

    SSOToken getCallerSSOToken(Context context) {
        return context.asContext(SSOTokenContext.class).getCallerSSOToken();
    }

    /**
     * The descriptor methods are final and all return the one prebuilt description, whatever
     * producer, context or request is passed.
     */
    @Override
    public final ApiDescription api(ApiProducer<ApiDescription> producer) {
        return description;
    }

    @Override
    public final ApiDescription handleApiRequest(Context context, Request request) {
        return description;
    }

    @Override
    public final void addDescriptorListener(Describable.Listener listener) {
        /* not needed for fake descriptors */
    }

    @Override
    public final void removeDescriptorListener(Describable.Listener listener) {
        /* not needed for fake descriptors */
    }

    /**
     * Order of checks: group payload restrictions first, then, for creates only, the new id and
     * the referenced group, then the algorithm rules. The first failure stops the rest.
     */
    private void validateRequest(final Request request, final Context context, final String resourceId)
            throws BadRequestException {
        JsonValue payload = getRequestPayload(request);

        if (idType == IdType.AGENTGROUP) {
            checkGroupPayloadForUninheritableAttributes(payload);
        }
        if (request instanceof CreateRequest) {
            CreateRequest createRequest = (CreateRequest) request;
            checkRequestForNewAgentId(createRequest);
            validateAgentGroupInRequest(createRequest, context);
        }
        validateSigningEncryptionAlgorithms(resourceId, payload, context, request.getPreferredLocales());
    }

    /**
     * Passes when no group is named, and a blank id counts as none. A named group that is missing,
     * or a lookup failure, becomes BadRequestException.
     */
    private void validateAgentGroupInRequest(final CreateRequest createRequest,
                                             final Context context) throws BadRequestException {
        final String groupId = getGroupId(createRequest);
        if (StringUtils.isBlank(groupId)) {
            return;
        }
        try {
            if (!this.agentGroupExists(groupId, context)) {
                throw new BadRequestException("Agent Group " + groupId + " does not exist");
            }
        } catch (final IdRepoException | SSOException e) {
            throw new BadRequestException("Failed to look up the agent group : " + groupId);
        }
    }

    /**
     * The checks are skipped entirely when either the core section or the signing and encryption
     * section is absent. Without the core section a client is never treated as public here.
     */
    private void validateSigningEncryptionAlgorithms(String resourceId, JsonValue payload, Context context,
            PreferredLocales preferredLocales) throws BadRequestException {
        JsonValue coreClientConfig = payload.get(CORE_CONFIG_ATTRIBUTE);
        if (coreClientConfig.isNull()) {
            debug.debug("Unable to obtain core client configuration from request payload");
            return;
        }
        JsonValue clientType = coreClientConfig.get(CLIENT_TYPE);
        boolean isClientPublic = CLIENT_TYPE_PUBLIC.equals(clientType.asString());

        JsonValue signingEncryptionConfig = payload.get(SIGNING_ENCRYPTION_CONFIG_ATTRIBUTE);
        if (signingEncryptionConfig.isNull()) {
            debug.debug("Unable to obtain signing and encryption configuration from request payload");
            return;
        }

        // Encryption keys are all checked before any signing key, so when both are bad the
        // reported error concerns encryption.
        for (String encryptionAlgorithmProperty : ENCRYPTION_ALGORITHM_PROPERTIES) {
            checkEncryptionAlgorithmValid(resourceId, signingEncryptionConfig, encryptionAlgorithmProperty,
                    isClientPublic, context, preferredLocales);
        }

        for (String signingAlgorithmProperty : SIGNING_ALGORITHM_PROPERTIES) {
            checkSigningAlgorithmValid(resourceId, signingEncryptionConfig, signingAlgorithmProperty,
                    isClientPublic, context, preferredLocales);
        }
    }

    /**
     * Passes absent, blank or unparsed (null) values. For a public client it rejects AES key-wrap
     * and direct types. A JweException from parsing is reported as an unknown algorithm.
     */
    private void checkEncryptionAlgorithmValid(String resourceId, JsonValue signingEncryptionConfig,
            String encryptionAttributeName, boolean isClientPublic, Context context,
            PreferredLocales preferredLocales) throws BadRequestException {
        JsonValue encryptionAttribute = signingEncryptionConfig.get(encryptionAttributeName);
        if (encryptionAttribute.isNull()) {
            debug.debug("Unable to obtain {} setting from request payload signing and encryption settings",
                    encryptionAttributeName);
            return;
        }
        String encryptionAlgorithmValue = encryptionAttribute.asString();
        if (StringUtils.isBlank(encryptionAlgorithmValue)) {
            return;
        }
        try {
            JweAlgorithm encryptionAlgorithm = JweAlgorithm.parseAlgorithm(encryptionAlgorithmValue);
            if (encryptionAlgorithm == null) {
                return;
            }

            JweAlgorithmType algorithmType = encryptionAlgorithm.getAlgorithmType();

            // Key-wrap and direct encryption are symmetric, so both are refused for public
            // clients. Asymmetric types pass.
            if (isClientPublic && (JweAlgorithmType.AES_KEYWRAP.equals(algorithmType)
                    || JweAlgorithmType.DIRECT.equals(algorithmType))) {
                debug.error("Symmetric encryption algorithm configured for {} is not allowed for public client {}",
                        encryptionAttributeName, resourceId);
                throw new BadRequestException("Symmetric encryption algorithm configured for "
                        + getLocalizedTitleForAttribute(encryptionAttributeName, context, preferredLocales)
                        + " is not allowed for a public client");
            }
        } catch (JweException e) {
            debug.error("Unknown encryption algorithm specified for {}, {}", resourceId, encryptionAttributeName);
            throw new BadRequestException("Unknown encryption algorithm configured for "
                    + getLocalizedTitleForAttribute(encryptionAttributeName, context, preferredLocales));
        }
    }

    /**
     * Same flow for signing values, except that the HMAC type is refused for public clients and
     * parse failures surface as IllegalArgumentException.
     */
    private void checkSigningAlgorithmValid(String resourceId, JsonValue signingEncryptionConfig,
            String signingAttributeName, boolean isClientPublic, Context context,
            PreferredLocales preferredLocales) throws BadRequestException {
        JsonValue signingAttribute = signingEncryptionConfig.get(signingAttributeName);
        if (signingAttribute.isNull()) {
            debug.debug("Unable to obtain {} setting from request payload signing and encryption settings",
                    signingAttributeName);
            return;
        }

        String signingAttributeValue = signingAttribute.asString();
        if (StringUtils.isBlank(signingAttributeValue)) {
            return;
        }

        try {
            JwsAlgorithm signingAlgorithm = JwsAlgorithm.parseAlgorithm(signingAttributeValue);

            if (signingAlgorithm == null) {
                return;
            }

            if (isClientPublic && JwsAlgorithmType.HMAC.equals(signingAlgorithm.getAlgorithmType())) {
                debug.error("Symmetric signing algorithm configured for {} is not allowed for public client {}",
                        signingAttributeName, resourceId);
                throw new BadRequestException("Symmetric signing algorithm configured for "
                        + getLocalizedTitleForAttribute(signingAttributeName, context, preferredLocales)
                        + " is not allowed for a public client");
            }
        } catch (IllegalArgumentException e) {
            debug.error("Unknown signing algorithm specified for {}, {}", resourceId, signingAttributeName);
            throw new BadRequestException("Unknown/invalid signing algorithm configured for "
                    + getLocalizedTitleForAttribute(signingAttributeName, context, preferredLocales));
        }
    }

    /**
     * Looks the title up under the signing and encryption section's properties in the
     * context-aware schema. If that section is absent, the raw attribute name is returned and used
     * in the error message.
     */
    private String getLocalizedTitleForAttribute(String attributeName, Context context,
            PreferredLocales preferredLocales) {
        JsonValue agentServiceSchema = getSchema(Optional.of(context));
        JsonValue agentServiceSchemaProperties = agentServiceSchema.get("properties");
        JsonValue signingEncryptionSchema = agentServiceSchemaProperties.get(SIGNING_ENCRYPTION_CONFIG_ATTRIBUTE);

        if (signingEncryptionSchema.isNull()) {
            debug.error("Unable to read agent service schema");
            return attributeName;
        }

        return LocalizationUtils.getLocalizedTitleForAttribute(attributeName,
                signingEncryptionSchema.get("properties"),
                preferredLocales);
    }

    /**
     * Reads the group name from the agentgroup key of the core section, and yields null when it is
     * not there.
     */
    private String getGroupId(CreateRequest createRequest) {
        final JsonValue coreConfig = createRequest.getContent().get(CORE_CONFIG_ATTRIBUTE);
        String groupId = null;
        if (coreConfig != null) {
            groupId = coreConfig.get(AGENT_GROUP_ATTRIBUTE).asString();
        }
        return groupId;
    }

    /**
     * Kept as a separate method so that tests can substitute the identity used for the group
     * existence check.
     */
    @VisibleForTesting
    AMIdentity makeAgentGroupIdentity(final SSOToken ssoToken, String agentGroupName, final Realm realm) {
        return new AMIdentity(ssoToken, agentGroupName, IdType.AGENTGROUP, realm.asPath());
    }

    /**
     * A blank group name gives false without a repository lookup. Otherwise the answer is whether
     * the group identity exists in the caller's realm.
     */
    boolean agentGroupExists(final String group, final Context context) throws IdRepoException,
                                                                                             SSOException {
        if (StringUtils.isNotBlank(group)) {
            Realm realm = getRealm(context);
            AMIdentity groupIdentity = makeAgentGroupIdentity(getCallerSSOToken(context), group, realm);
            return groupIdentity.isExists();
        }
        return false;
    }

    /**
     * A create sent without a client-chosen id has an empty new resource id and is rejected, which
     * matches the ID_FROM_CLIENT mode in the description.
     */
    private void checkRequestForNewAgentId(CreateRequest request) throws BadRequestException {
        String agentName = request.getNewResourceId();
        if (StringUtils.isEmpty(agentName)) {
            throw new BadRequestException("Create via POST not supported");
        }
    }

    /**
     * Only create and update requests carry content. Any other request type gives null.
     */
    private JsonValue getRequestPayload(final Request request) {
        JsonValue payload = null;
        if (request instanceof CreateRequest) {
            payload = ((CreateRequest) request).getContent();
        } else if (request instanceof UpdateRequest) {
            payload = ((UpdateRequest) request).getContent();
        }
        return payload;
    }

    /**
     * Resource provider used for the template action and the `_type` value. It returns the outer
     * description for descriptor calls.
     */
    private static final class AgentsResourceActionProvider extends SmsResourceProvider {
        private final ApiDescription description;
        /**
         * Attributes that createTemplate drops from the defaults. The set is empty unless the
         * outer provider serves agent groups.
         */
        private Set<Attribute> uninheritableAttributes;

        AgentsResourceActionProvider(ServiceSchema schema, SchemaType type, List<ServiceSchema> subSchemaPath,
                                     String uriPath, boolean serviceHasInstanceName, SmsJsonConverter converter,
                                     Logger debug, AMResourceBundleCache resourceBundleCache, Locale defaultLocale,
                                     ApiDescription description, Set<Attribute> uninheritableAttributes,
                                     ServiceSchema agentServiceSchema, DataStoreLookup dataStoreLookUp) {
            super(schema, type, subSchemaPath, uriPath, serviceHasInstanceName, converter, resourceBundleCache,
                    defaultLocale, agentServiceSchema, dataStoreLookUp);
            this.description = description;
            this.uninheritableAttributes = uninheritableAttributes;
        }

        @Override
        public ApiDescription api(ApiProducer<ApiDescription> producer) {
            return description;
        }

        @Override
        protected JsonValue createTemplate() {
            Map<String, String> map = new HashMap<>(5);
            map.put("SERVER_PROTO", SystemProperties.get("com.iplanet.am.server.protocol"));
            map.put("SERVER_HOST", SystemProperties.get("com.iplanet.am.server.host"));
            map.put("SERVER_PORT", SystemProperties.get("com.iplanet.am.server.port"));
            map.put("AM_SERVICES_DEPLOY_URI", SystemProperties.get("com.iplanet.am.services.deploymentDescriptor"));
            // REALM maps to an empty value, so a "@REALM@" token is removed from each default.
            map.put("REALM", "");

            Map<String, Set<String>> attributeDefaults = DefaultConfigServiceHolder.get().getDefaultsForService(schema);
            // Tag swapping rewrites the value sets of attributeDefaults in place, so the removals
            // and conversion below see the swapped values.
            tagSwapAttributeValues(attributeDefaults, map);

            for (Attribute attribute : uninheritableAttributes) {
                attributeDefaults.remove(attribute.getName());
            }
            return converter.toJson(attributeDefaults, false);
        }

        /*
         * Tag swaps attribute values using the config map.
         */
        private void tagSwapAttributeValues(Map<String, Set<String>> attributeValues, Map<String, String> tagswapInfo) {
            // Swapped values are collected into a new set before the original set is replaced,
            // because the set cannot be changed while it is being iterated. Values that swap to
            // the same string collapse into one.
            for (String attrName : attributeValues.keySet()) {
                Set<String> values = attributeValues.get(attrName);
                Set<String> newValues = new HashSet<>(values.size());

                for (String value : values) {
                    newValues.add(tagSwap(tagswapInfo, value));
                }

                values.clear();
                values.addAll(newValues);
            }
        }

        /*
         * Replaces each "@KEY@" token in value with the corresponding value
         * in the config map.
         */
        private String tagSwap(Map<String, String> map, String value) {
            // Null and empty values are returned as they are. Any other value has every mapped
            // token replaced. For example, "@SERVER_HOST@:@SERVER_PORT@" with host h and port 8080
            // becomes "h:8080".
            if (value == null || value.isEmpty()) {
                return value;
            } else {
                for (String k : map.keySet()) {
                    // replaceAll treats the pattern and the replacement as a regular expression
                    // and a replacement string. Tokens are plain letters and underscores inside
                    // at-signs.
                    value = value.replaceAll("@" + k + "@", map.get(k));
                }
                return value;
            }
        }

        /**
         * Like api, this returns the description handed in by the outer provider.
         */
        @Override
        public ApiDescription handleApiRequest(Context context, Request request) {
            return description;
        }

        @Override
        public void addDescriptorListener(Describable.Listener listener) {
            /* not needed for fake descriptors */
        }

        @Override
        public void removeDescriptorListener(Describable.Listener listener) {
            /* not needed for fake descriptors */
        }
    }
}
