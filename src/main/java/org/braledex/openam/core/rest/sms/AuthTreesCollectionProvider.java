/*
 * Serves a REST collection of authentication trees for each realm. Each tree is stored as a
 * sub-configuration, named by its tree ID, under the realm's organization configuration of the
 * authenticationTreesService service. Reads turn the stored attributes into JSON and, when the
 * forUI parameter is true, attach each node's outcomes. Create and update validate the tree JSON;
 * when any node carries an inline config, those nodes are first created or updated through the
 * nodes endpoint. Clone copies every node under a fresh random UUID, rewrites connections to the
 * new IDs and creates the new tree, deleting the copied nodes if a step fails. The JSON schema and
 * API description are built once in the constructor and returned unchanged afterwards.
 */
package org.braledex.openam.core.rest.sms;

import static com.sun.identity.authentication.util.ISAuthConstants.TREE_NODE_FAILURE_ID;
import static java.util.stream.Collectors.toList;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.ResourceException.BAD_REQUEST;
import static org.braledex.json.resource.ResourceException.newResourceException;
import static org.braledex.json.resource.Responses.newActionResponse;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.sun.identity.authentication.util.ISAuthConstants;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.RequiredValueValidator;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Parameter;
import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.QueryType;
import org.braledex.api.models.Action;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.Create;
import org.braledex.api.models.Delete;
import org.braledex.api.models.Items;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Query;
import org.braledex.api.models.Read;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.api.models.Update;
import org.braledex.api.models.VersionedPath;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConflictException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.nodes.framework.validators.NodeValueValidator;
import org.braledex.openam.auth.trees.engine.NodeFactory;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.rest.DescriptorUtils;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.sm.ServiceConfigManagerFactory;
import org.braledex.openam.utils.StringUtils;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.Pair;
import org.braledex.util.i18n.LocalizableString;
import org.braledex.util.i18n.PreferredLocales;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides implementation for the .../authentication/authenticationtrees endpoint. It is composed of a
 * number of tree objects.
 */
@CollectionProvider(
        details = @Handler(mvccSupported = false),
        pathParam = @Parameter(name = "treeName", type = "string"))
public class AuthTreesCollectionProvider extends SmsResourceProvider {
    private static final String NODES_KEY = "nodes";
    private static final String DESCRIPTION_KEY = "description";
    private static final String STATIC_NODES_KEY = "staticNodes";
    private static final String CONNECTIONS_KEY = "connections";
    /**
     * Key under which read attaches the computed outcomes of each node; the schema marks the array
     * and its items read-only, so clients are not expected to send it back.
     */
    private static final String OUTCOMES_KEY = "_outcomes";
    private static final String OUTCOME_ID_KEY = "id";
    private static final String OUTCOME_DISPLAY_NAME_KEY = "displayName";
    private static final String NODE_TYPE_KEY = "nodeType";
    /**
     * Names of JSON schema resources loaded relative to this class through
     * DescriptorUtils.fromResource, used as the response schemas of the validate and getIds
     * actions.
     */
    private static final String VALIDATE_SCHEMA = "AuthTreesCollectionProvider.validate.schema.json";
    private static final String GET_IDS_SCHEMA = "AuthTreesCollectionProvider.getIds.schema.json";
    /**
     * Tree attribute naming the first node to run; validateTree rejects a tree where it is blank,
     * and clone maps it to the entry node's new ID.
     */
    private static final String ENTRY_NODE_ID = "entryNodeId";
    private static final String UI_CONFIG_KEY = "uiConfig";
    /**
     * Base path of the node collection; callers append the node type and then the node ID, giving
     * paths such as .../authenticationtrees/nodes/PageNode/<node id>.
     */
    private static final ResourcePath NODES_ENDPOINT =
            ResourcePath.resourcePath("realm-config/authentication/authenticationtrees/nodes");
    /**
     * Converts between tree JSON and the attribute map that the service configuration stores. It
     * is built with the same arguments as the converter handed to the superclass.
     */
    private final SmsJsonConverter treeConverter;
    private final ServiceSchema treeSchema;
    private final Logger debug = LoggerFactory.getLogger(AuthTreesCollectionProvider.class);
    private final NodeFactory nodeFactory;
    private final ServiceConfigManagerFactory serviceConfigManagerFactory;
    private final OutcomeJsonConverter outcomeConverter;
    /**
     * Single schema object shared by createSchema, the resource schema, the clone response and the
     * validate request in the API description.
     */
    private final JsonValue jsonSchema;
    private final ApiDescription description;
    private final ConnectionFactory connectionFactory;
    /**
     * Used only by the validateTree action. The validate action instead runs the private
     * validateTree check on the entry node and the required attributes.
     */
    private final AuthTreeValidator authTreeValidator;

    /**
     * Constructs a new AuthTreesCollectionProvider instance.
     *
     * @param treeSchema
     *            An instance of the TREE_SCHEMA.
     * @param converterFactory
     *            An instance of the SMSJsonConverterFactory to get an SMSJsonConverter.
     * @param resourceBundleCache
     *            An instance of the AMResourceBundleCache.
     * @param defaultLocale
     *            The default locale.
     * @param nodeFactory
     *            An instance of the NodeFactory.
     * @param nodeRegistry
     *            An instance of the NodeRegistry.
     * @param serviceConfigManagerFactory
     *            An instance of the ServiceConfigManagerFactory.
     * @param outcomeConverter
     *            An instance of the outcome converter.
     * @param dataStoreLookup
     *            An instance of the data store lookup.
     * @param connectionFactory
     *            An instance of the connection factory.
     */
    @Inject
    public AuthTreesCollectionProvider(@Assisted("tree") ServiceSchema treeSchema,
                                       SmsJsonConverterFactory converterFactory,
                                       @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
                                       @Named("DefaultLocale") Locale defaultLocale,
                                       NodeFactory nodeFactory,
                                       NodeRegistry nodeRegistry,
                                       ServiceConfigManagerFactory serviceConfigManagerFactory,
                                       OutcomeJsonConverter outcomeConverter,
                                       DataStoreLookup dataStoreLookup,
                                       ConnectionFactory connectionFactory) {
        // Registers the tree schema with the superclass as an organization-level schema, passing
        // its own converter instance and the data store lookup.
        super(treeSchema, SchemaType.ORGANIZATION, Collections.emptyList(), null, true,
                converterFactory.create(treeSchema, false), resourceBundleCache, defaultLocale, treeSchema,
                dataStoreLookup);
        this.nodeFactory = nodeFactory;
        this.treeSchema = treeSchema;
        this.treeConverter = converterFactory.create(treeSchema, false);
        this.serviceConfigManagerFactory = serviceConfigManagerFactory;
        this.outcomeConverter = outcomeConverter;
        this.connectionFactory = connectionFactory;
        // Built here rather than injected, from the same node factory, registry and connection
        // factory this provider uses.
        this.authTreeValidator = new AuthTreeValidator(nodeFactory, nodeRegistry, connectionFactory);

        // create the json-schema required by this provider
        Map.Entry<String, Object> xfield = field("x", object(field("type", "string"),
                field("title", "tree.node.x"),
                field("description", "tree.node.x.description")
        ));
        // The x and y field entries are reused in both staticNodeProperties and nodeProperties, so
        // a change here alters both node shapes. Unlike the other titles, they hold plain keys
        // rather than localString values.
        Map.Entry<String, Object> yfield = field("y", object(field("type", "string"),
                field("title", "tree.node.y"),
                field("description", "tree.node.y.description")
        ));
        // Static nodes carry only the x and y properties; nothing else about them is described.
        Map<String, Object> staticNodeProperties = object(xfield, yfield);
        // Regular nodes allow a connections object in which any key maps to a string, a string
        // that cloneNodeEntry treats as the ID of the target node. They also allow x, y and the
        // read-only _outcomes array of id and displayName pairs.
        Map<String, Object> nodeProperties = object(field(CONNECTIONS_KEY, object(field("type", "object"),
                field("title", localString("tree.connections.title")),
                field("description", localString("tree.connections.description")),
                field("patternProperties", object(field(".*", object(field("type", "string"),
                        field("title", localString("tree.connection.title")),
                        field("description", localString("tree.connection.description"))
                )))))),
                xfield, yfield, field(OUTCOMES_KEY, object(field("type", "array"),
                        field("title", localString("tree.outcomes.title")),
                        field("description", localString("tree.outcomes.description")),
                        field("readOnly", true),
                        field("items", object(field("type", "object"),
                                field("title", localString("tree.outcome.title")),
                                field("description", localString("tree.outcome.description")),
                                field("readOnly", true),
                                field("properties", object(field(OUTCOME_ID_KEY, object(field("type", "string"),
                                        field("title", localString("tree.outcome.id.title")),
                                        field("description", localString("tree.outcome.id.description")),
                                        field("readOnly", true))),
                                        field(OUTCOME_DISPLAY_NAME_KEY, object(field("type", "string"),
                                                field("title", localString("tree.outcome.displayName.title")),
                                                field("description", localString("tree.outcome.displayName.description")),
                                                field("readOnly", true))))))))));
        // Tree-level properties: description, the nodes and staticNodes maps keyed by node ID, a
        // uiConfig map with string values, and identityResource. Only nodes is required by
        // validateMissingAttributes.
        Map<String, Object> treeProperties = object(
                field(DESCRIPTION_KEY, object(
                        field("type", "string"),
                        field("title", localString("tree.description.title")),
                        field("description", localString("tree.description.description")))),
                field(NODES_KEY, object(
                        field("type", "object"),
                        field("title", localString("tree.nodes.title")),
                        field("description", localString("tree.nodes.description")),
                        field("patternProperties", object(field(".*", object(
                                field("type", "object"),
                                field("title", localString("tree.node.title")),
                                field("description", localString("tree.node.description")),
                                field("properties", nodeProperties)))))
                )),
                field(STATIC_NODES_KEY, object(
                        field("type", "object"),
                        field("title", localString("tree.staticNodes.title")),
                        field("description", localString("tree.staticNodes.description")),
                        field("patternProperties", object(field(".*", object(
                                field("type", "object"),
                                field("title", localString("tree.node.title")),
                                field("description", localString("tree.node.description")),
                                field("properties", staticNodeProperties)))))
                )),
                field(UI_CONFIG_KEY, object(
                        field("type", "object"),
                        field("title", localString("tree.uiconfig.title")),
                        field("description", localString("tree.uiconfig.description")),
                        field("patternProperties", object(field(".*", object(
                                field("type", "string")))))
                )),
                field("identityResource", object(
                        field("type", "string"),
                        field("title", localString("tree.identityResource.title")),
                        field("description", localString("tree.identityResource.description")))
                ));
        // Top-level object schema wrapping treeProperties. It is shared by reference wherever the
        // API description refers to the tree shape.
        this.jsonSchema = json(object(
                field("type", "object"),
                field("title", localString("tree.title")),
                field("description", localString("tree.description")),
                field("properties", treeProperties)));

        // Request body schema for the clone action; newId is the only property, and clone rejects
        // a request that omits it.
        JsonValue cloneRequestSchema = json(object(
                field("type", "object"),
                field("properties", object(
                        field("newId", object(
                                field("type", "string"),
                                field("title", localString("clone.newId")),
                                field("description", localString("clone.newId.description"))
                        ))
                ))
        ));

        // The resulting ApiDescription
        description = ApiDescription.apiDescription()
                .id("fake")
                .version("v")
                .paths(Paths.paths()
                        .put("", VersionedPath.versionedPath()
                                .put(VersionedPath.UNVERSIONED, Resource.resource()
                                        .title(localString("title"))
                                        .description(localString("description"))
                                        .mvccSupported(false)
                                        .items(Items.items()
                                                .pathParameter(org.braledex.api.models.Parameter.parameter()
                                                        .name("id")
                                                        .type("string")
                                                        .source(ParameterSource.PATH)
                                                        .build())
                                                .read(Read.read().build())
                                                .update(Update.update().build())
                                                .delete(Delete.delete().build())
                                                .create(Create.create()
                                                        .mode(CreateMode.ID_FROM_CLIENT)
                                                        .build())
                                                .action(Action.action()
                                                        .name("clone")
                                                        .description(localString("clone.description"))
                                                        .request(Schema.schema().schema(cloneRequestSchema).build())
                                                        .response(Schema.schema().schema(jsonSchema).build())
                                                        .build())
                                                .build())
                                        .resourceSchema(Schema.schema().schema(jsonSchema).build())
                                        .query(Query.query()
                                                .type(QueryType.FILTER)
                                                .description(localString("query.description"))
                                                .queryableFields()
                                                .build())
                                        .action(Action.action()
                                                .name("schema")
                                                .description(SCHEMA_DESCRIPTION)
                                                .build())
                                        .action(Action.action()
                                                .name("template")
                                                .description(TEMPLATE_DESCRIPTION)
                                                .build())
                                        .action(Action.action()
                                                .name("getIds")
                                                .description(localString("getIds.description"))
                                                .response(DescriptorUtils.fromResource(GET_IDS_SCHEMA, getClass()))
                                                .build())
                                        .action(Action.action()
                                                .name("validate")
                                                .description(localString("validate.description"))
                                                .request(Schema.schema().schema(jsonSchema).build())
                                                .response(DescriptorUtils.fromResource(VALIDATE_SCHEMA, getClass()))
                                                .build())
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Builds a localized string key rooted at this class's api-descriptor bundle; for example,
     * "tree.title" becomes "i18n:api-descriptor/AuthTreesCollectionProvider#tree.title".
     */
    private LocalizableString localString(String value) {
        return new LocalizableString("i18n:api-descriptor/AuthTreesCollectionProvider#" + value, getClass());
    }

    /**
     * Supports only the match-all query. Each tree is delivered through the handler, not in the
     * response body.
     */
    @org.braledex.api.annotations.Query(
            operationDescription = @Operation,
            type = QueryType.FILTER)
    public Promise<QueryResponse, ResourceException> query(QueryRequest request, QueryResourceHandler handler,
                                                           final Context context) {
        // The filter's string form must be exactly "true"; any other filter, including a field
        // comparison, is answered with 400 Bad Request.
        if (!"true".equals(request.getQueryFilter().toString())) {
            return new BadRequestException("Query only supports 'true' filter").asPromise();
        }
        return getCollectionData(request, handler, context);
    }

    /**
     * Lists every tree sub-config name in the realm and reads each one with the query request, so
     * forUI and the preferred locales apply just as they would to a single read.
     */
    private Promise<QueryResponse, ResourceException> getCollectionData(QueryRequest request,
                                                                        QueryResourceHandler handler,
                                                                        Context context) {
        try {
            Realm realm = getRealm(context);
            ServiceConfig treesContainer = getTreeContainerConfig(realm);
            for (String treeId : treesContainer.getSubConfigNames()) {
                try {
                    // Only a successful read reaches the handler; a tree whose read returns a
                    // failed promise is not passed on. A RuntimeException, such as a cast failure
                    // on a malformed node entry, is logged and the loop moves on to the next tree.
                    read(treeId, context, request).then(handler::handleResource);
                } catch (RuntimeException e) {
                    debug.warn("Could not load tree due to invalid structure: " + treeId);
                }
            }
            // The response carries no result count or paging cookie, because the resources were
            // already streamed to the handler.
            return Responses.newQueryResponse().asPromise();
        } catch (SMSException | SSOException e) {
            debug.warn("The tree service config cannot be loaded", e);
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        }
    }

    /**
     * Loads one tree's attributes, converts them to JSON, optionally attaches node outcomes, and
     * returns the result with the tree ID as _id.
     */
    @org.braledex.api.annotations.Read(
            operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> read(String id, Context context, Request request) {
        try {
            Realm realm = getRealm(context);
            ServiceConfig treesContainer = getTreeContainerConfig(realm);
            ServiceConfig treeConfig = treesContainer.getSubConfig(id);
            // A missing sub-config becomes 404 Not Found, which delete and clone rely on to stop
            // before changing anything.
            if (treeConfig == null) {
                return new NotFoundException().asPromise();
            }
            // The realm path is passed so the converter can resolve realm-relative values.
            JsonValue treeJson = treeConverter.toJson(realm.asPath(), treeConfig.getAttributes(), false);

            //Attach outcomes to provided json so it can be displayed correctly on some clients
            Map<String, Object> nodes = treeJson.get(NODES_KEY).asMap();
            for (String nodeId : nodes.keySet()) {
                // Boolean.parseBoolean returns false for a null or unrecognized value, so outcomes
                // are attached only when the request sets forUI to "true" (in any letter case).
                if (Boolean.parseBoolean(request.getAdditionalParameter("forUI"))) {
                    String nodeType = ((Map) nodes.get(nodeId)).get(NODE_TYPE_KEY).toString();
                    // Outcomes depend on the node type, the node ID, the realm and the requested
                    // locales, so display names come back in the caller's language.
                    List<OutcomeProvider.Outcome> nodeOutcomes = nodeFactory.getNodeOutcomes(
                            request.getPreferredLocales(), realm, nodeId, nodeType);

                    JsonValue nodeJson = treeJson.get(NODES_KEY).get(nodeId);

                    // Adds to the node object inside treeJson, so the outcome list appears in the
                    // returned content under that node's entry.
                    nodeJson.add("_outcomes", nodeOutcomes.stream()
                            .map(outcomeConverter::toJson)
                            .collect(Collectors.toList()));
                }
            }
            treeJson.put("_id", id);
            // The revision is the hash code of the content map, so two reads of unchanged content
            // give the same revision string. No concurrency check is made against it.
            return Promises.newResultPromise(Responses.newResourceResponse(id, String.valueOf(treeJson.getObject().hashCode()), treeJson));
        } catch (SMSException | SSOException | NodeProcessException e) {
            debug.warn("The tree service config cannot be loaded", e);
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        }
    }

    /**
     * Creates a tree whose ID comes from the client, optionally storing inline node configs first,
     * and returns the stored tree as read would return it.
     */
    @org.braledex.api.annotations.Create(
            operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> create(CreateRequest request, Context context) {
        try {
            Realm realm = getRealm(context);
            ServiceConfig treeContainerConfig = getTreeContainerConfig(realm);

            // An existing tree with the same ID yields 412 Precondition Failed rather than being
            // overwritten. Clone depends on this to detect a taken newId.
            if (treeContainerConfig.getSubConfigNames().contains(request.getNewResourceId())) {
                return new PreconditionFailedException().asPromise();
            }
            // We do not validate nodes since they are handled separately.
            JsonValue fullTreeJson = request.getContent().copy();
            // The copy made above lets config be stripped for tree validation and storage, while
            // the untouched request content still holds it for upsertNodes. A tree counts as full
            // if any single node has a config.
            boolean fullTree = fullTreeJson.get("nodes").stream().anyMatch(node -> node.isDefined("config"));
            if (fullTree) {
                fullTreeJson.get("nodes").forEach(node -> node.remove("config"));
                // Validation runs before any node is written, so a tree rejected here leaves the
                // node store untouched.
                validateTree(fullTreeJson, realm);
                // Nodes are written one by one and synchronously. If some fail, the ones written
                // before the failure remain stored, while the tree itself is not saved.
                List<String> invalidNodes = upsertNodes(context, request.getContent());
                if (!invalidNodes.isEmpty()) {
                    // The message lists node types, not node IDs; for example, two failing nodes
                    // of type X give "Invalid node config for: X, X".
                    return new BadRequestException("Invalid node config for: " + String.join(", ", invalidNodes))
                            .asPromise();
                }
            } else {
                validateTree(fullTreeJson, realm);
            }
            // Converted from the stripped copy, so inline node configs never end up in the tree's
            // own attributes.
            Map<String, Set<String>> treeAttributes = treeConverter.fromJson(realm.asPath(), fullTreeJson);
            // Stores the tree under the "tree" sub-schema with the client-supplied ID.
            treeContainerConfig.addSubConfig(request.getNewResourceId(), "tree", 0, treeAttributes);
            // Reads the new tree back with the create request, so forUI and locale parameters
            // shape the response; clone passes its own forUI value through this path.
            return read(request.getNewResourceId(), context, request);

        } catch (InternalServerErrorException | SMSException | SSOException e) {
            debug.warn("The tree service config cannot be saved", e);
            return new InternalServerErrorException("Unable to save SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException ex) {
            return ex.asPromise();
        }
    }

    /**
     * Replaces an existing tree's attributes, following the same full-tree and inline-node rules
     * as create, and returns the tree as read would.
     */
    @org.braledex.api.annotations.Update(
            operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> update(UpdateRequest request, String id, Context context) {
        try {
            Realm realm = getRealm(context);
            ServiceConfig treeContainerConfig = getTreeContainerConfig(realm);

            ServiceConfig treeConfig = treeContainerConfig.getSubConfig(id);
            // Update never creates a tree: an unknown ID gives 404 Not Found.
            if (treeConfig == null) {
                return new NotFoundException().asPromise();
            }
            // We do not validate nodes since they are handled separately.
            JsonValue fullTreeJson = request.getContent().copy();
            boolean fullTree = fullTreeJson.get("nodes").stream().anyMatch(node -> node.isDefined("config"));
            if (fullTree) {
                // Config is removed only from the copy; upsertNodes below still needs the original
                // content.
                fullTreeJson.get("nodes").forEach(node -> node.remove("config"));
                validateTree(fullTreeJson, realm);
                List<String> invalidNodes = upsertNodes(context, request.getContent());
                if (!invalidNodes.isEmpty()) {
                    return new BadRequestException("Invalid node config for: " + String.join(", ", invalidNodes))
                            .asPromise();
                }
            } else {
                validateTree(fullTreeJson, realm);
            }
            Map<String, Set<String>> treeAttributes = treeConverter.fromJson(realm.asPath(), fullTreeJson);
            // Writes the converted attributes to the existing sub-config; the sub-config itself is
            // kept.
            treeConfig.setAttributes(treeAttributes);

            return read(id, context, request);

        } catch (InternalServerErrorException | SMSException | SSOException e) {
            debug.warn("The tree service config cannot be saved", e);
            return new InternalServerErrorException("Unable to save SMS config: " + e.getMessage()).asPromise();
        } catch (ResourceException ex) {
            return ex.asPromise();
        }
    }

    /**
     * Reads the tree first, so an unknown ID fails with 404 and the response holds the content as
     * it was before removal.
     */
    @org.braledex.api.annotations.Delete(
            operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> delete(String id, Context context, DeleteRequest request) {
        return read(id, context, request)
                .then(resource -> {
                    // The realm is looked up inside the callback, after the read has succeeded,
                    // from the same context.
                    Realm realm = getRealm(context);
                    try {
                        ServiceConfig treeContainerConfig = getTreeContainerConfig(realm);
                        // Only the tree's sub-config is removed; this method sends no delete
                        // requests for the nodes the tree refers to.
                        treeContainerConfig.removeSubConfig(id);
                        return resource;
                    } catch (SMSException | SSOException e) {
                        debug.warn("The tree service config cannot be deleted", e);
                        // Throwing inside the callback turns the returned promise into a failed
                        // one carrying this 500 error.
                        throw new InternalServerErrorException("Unable to delete SMS config: " + e.getMessage());
                    }
                });
    }

    /**
     * Returns just the tree IDs of the realm, without reading any tree content; for example
     * {"result":[{"_id":"t1"},{"_id":"t2"}]}.
     */
    @org.braledex.api.annotations.Action(
            operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> getIds(ActionRequest request, Context context) {
        Realm realm = getRealm(context);
        List<Object> array = array();
        try {
            ServiceConfig treesContainer = getTreeContainerConfig(realm);
            for (String name : treesContainer.getSubConfigNames()) {
                array.add(json(object(field("_id", name))));
            }
        } catch (SMSException | SSOException e) {
            debug.warn("The tree service config cannot be loaded", e);
            return new InternalServerErrorException("Unable to read SMS config: " + e.getMessage()).asPromise();
        }
        return Responses.newActionResponse(json(object(field("result", array)))).asPromise();
    }

    /**
     * Runs only the lightweight checks, a non-blank entryNodeId and the required attributes. The
     * outcome is always a successful action response, with valid given as the string "true" or
     * "false".
     */
    @org.braledex.api.annotations.Action(
            operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> validate(ActionRequest request, Context context) {
        Realm realm = getRealm(context);
        try {
            // Any ResourceException is caught below, including a 500 from validateTree, so such
            // errors also come back as an invalid result rather than a failed request.
            validateTree(request.getContent(), realm);
        } catch (ResourceException ex) {
            // On failure, errors holds the single exception message; warnings is always an empty
            // array.
            return newActionResponse(json(object(field("valid", "false"),
                    field("warnings", array()),
                    field("errors", array(ex.getMessage()))))).asPromise();
        }
        return newActionResponse(json(object(field("valid", "true"),
                field("warnings", array())))).asPromise();
    }

    /**
     * Returns the result of a full more extensive validation return the result as {@literal @Action}.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> validateTree(ActionRequest request, Context context) {
        // Delegates to AuthTreeValidator with the request content and returns its JSON result
        // unchanged. A NodeProcessException becomes 400 with the message "Tree validation failed".
        try {
            return newActionResponse(authTreeValidator.validateTree(context, request.getContent())).asPromise();
        } catch (NodeProcessException e) {
            return newResourceException(BAD_REQUEST, "Tree validation failed", e).asPromise();
        }
    }

    /**
     * Copies tree id into a new tree named newId: every node is copied under a new UUID, the tree
     * is created, and the created tree is returned as the action result.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> clone(ActionRequest request, String id, Context context) {
        // A missing newId yields a null JsonValue whose asString is null, which is rejected before
        // anything is read or copied.
        String newTreeId = request.getContent().get("newId").asString();
        if (newTreeId == null) {
            return new BadRequestException("Parameter 'newId' is required").asPromise();
        }

        // The same locales are used for the tree read, the node reads and creates, and the final
        // create, so copied node content matches the caller's locale.
        PreferredLocales preferredLocales = request.getPreferredLocales();
        // The steps run in order. An unknown source tree fails with 404 before any node is copied,
        // and a taken newId fails in create with 412 after the nodes are copied.
        return read(id, context, Requests.newReadRequest("").setPreferredLocales(preferredLocales))
                .thenAsync(tree -> cloneTreeConfig(context, preferredLocales, newTreeId, tree.getContent()))
                .thenAsync(newTreeConfig -> create(Requests.newCreateRequest("", newTreeId, newTreeConfig)
                        .setAdditionalParameter("forUI", request.getAdditionalParameter("forUI"))
                        .setPreferredLocales(preferredLocales), context)
                        .thenOnException(e -> {
                            // newTreeConfig is keyed by the new node IDs, so this removes the node
                            // copies just made. The returned delete promise is not awaited, and
                            // its outcome does not change the error passed back.
                            debug.error("Failed to create cloned tree", e);
                            deleteNodes(context, newTreeConfig);
                        }))
                .thenAsync(clonedTree -> newActionResponse(clonedTree.getContent()).asPromise());
    }

    /**
     * Clones all nodes of the tree and replaces the existing tree and node IDs with newly generated ones.
     * @param context The original request context
     * @param preferredLocales The preferred locales - needed to get the node representation that matches user's locale
     * @param newTreeId The ID of the cloned tree
     * @param existingTreeConfig The existing tree config
     */
    private Promise<JsonValue, ResourceException> cloneTreeConfig(Context context, PreferredLocales preferredLocales,
                                                                  String newTreeId, JsonValue existingTreeConfig) {
        // Maps each original node ID to its new ID. The success and failure end-node IDs map to
        // themselves, so connections to those fixed nodes keep their targets after cloning.
        Map<String, String> idMap = new ConcurrentHashMap<>();
        idMap.put(ISAuthConstants.TREE_NODE_SUCCESS_ID.toString(), ISAuthConstants.TREE_NODE_SUCCESS_ID.toString());
        idMap.put(ISAuthConstants.TREE_NODE_FAILURE_ID.toString(), ISAuthConstants.TREE_NODE_FAILURE_ID.toString());
        // Starts one copy per node entry and waits for all of them. Each yields a pair of new ID
        // and rewritten entry, and the pairs become the new nodes map.
        return Promises.when(existingTreeConfig.get(NODES_KEY).stream()
                .map(node -> cloneNodeEntry(context, preferredLocales, idMap, node))
                .collect(toList()))
                .thenAsync(nodeEntries -> Promises.newPromise(() ->
                        existingTreeConfig.copy()
                                .put(ResourceResponse.FIELD_CONTENT_ID, newTreeId)
                                .put("entryNodeId", idMap.get(existingTreeConfig.get(ENTRY_NODE_ID).asString()))
                                .put(NODES_KEY, nodeEntries.stream()
                                        .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond)))
                ))
                .thenOnException(e -> {
                    // Builds a tree-shaped object keyed by the new IDs. It reuses the original
                    // entries for their nodeType values, so deleteNodes can address every copy
                    // that was given an ID.
                    debug.error("Failed to clone tree", e);
                    deleteNodes(context, json(object(field(NODES_KEY, existingTreeConfig.get(NODES_KEY).stream()
                            .filter(nodeEntry -> idMap.containsKey(nodeEntry.getPointer().leaf()))
                            .collect(Collectors.toMap(nodeEntry -> idMap.get(nodeEntry.getPointer().leaf()),
                                    JsonValue::asMap))))));
                });
    }

    /**
     * Creates a {@code Pair} consisting of new node ID and the new node entry and adds the node-entryId pair to the id
     * map. Clones the node config.
     * @param context Request context
     * @param preferredLocales The preferred locales - needed to get the node representation that matches user's locale
     * @param idMap Map of existing IDs to new IDs
     * @param nodeEntry The node entry to be cloned
     * @return Promise of pair(nodeId, nodeEntry)
     */
    private Promise<Pair<String, JsonValue>, ResourceException> cloneNodeEntry(Context context,
                                                                               PreferredLocales preferredLocales,
                                                                               Map<String, String> idMap,
                                                                               JsonValue nodeEntry) {
        // The node's key in the nodes map is its ID, taken from the last segment of the entry's
        // JSON pointer.
        String existingNodeId = nodeEntry.getPointer().leaf();
        // computeIfAbsent reuses an ID already assigned when another node's connection reached
        // this node first, so keys and connection targets agree whatever the order. For example,
        // if A connects to B and A is processed first, B's key takes the UUID assigned while
        // rewriting A.
        String newNodeId = idMap.computeIfAbsent(existingNodeId, k -> UUID.randomUUID().toString());

        // Connections are rewritten on a copy, leaving the source tree's JSON unchanged for the
        // failure cleanup in cloneTreeConfig.
        JsonValue newNodeEntry = nodeEntry.copy();
        newNodeEntry.get(CONNECTIONS_KEY).asMap().entrySet()
                .forEach(connection -> connection.setValue(
                        idMap.computeIfAbsent((String) connection.getValue(), k -> UUID.randomUUID().toString())));

        // The created node's response is discarded; the pair is produced only after the copy
        // exists, so a failed copy fails the whole clone.
        return cloneNode(context, preferredLocales, existingNodeId, newNodeId, nodeEntry.get(NODE_TYPE_KEY).asString())
                .thenAsync(ignored -> Promises.newPromise(() -> Pair.of(newNodeId, newNodeEntry)));
    }

    /**
     * Clones the node and returns the newly created config.
     * @param context Original request context
     * @param preferredLocales The preferred locales - needed to get the node representation that matches user's locale
     * @param existingNodeId The ID of the node
     * @param newNodeId The ID of the cloned node
     * @param nodeType Node type
     * @return Created node config
     */
    private Promise<ResourceResponse, ResourceException> cloneNode(Context context,
                                                                   PreferredLocales preferredLocales,
                                                                   String existingNodeId,
                                                                   String newNodeId,
                                                                   String nodeType) {
        // Reads the node at nodes/<type>/<old id> and creates a copy at nodes/<type> with the new
        // ID set both as the resource ID and as _id in the content. The read and the create each
        // use their own connection.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context,
                        Requests.newReadRequest(NODES_ENDPOINT.child(nodeType).child(existingNodeId))
                                .setPreferredLocales(preferredLocales)))
                .thenAsync(nodeRead -> {
                    // Only PageNode needs extra work; any other node's content is copied as read.
                    if (!nodeType.equals("PageNode")) {
                        return Promises.newPromise(nodeRead::getContent);
                    }
                    // Handle nested pages
                    JsonValue pageNodeConfig = nodeRead.getContent().copy();
                    // Each child listed in the page's nodes array is itself copied recursively
                    // under a fresh UUID. The child's _id in the page copy is then rewritten to
                    // the new ID, so the new page refers to the new children. These child IDs are
                    // not recorded in idMap.
                    return Promises.when(pageNodeConfig.get("nodes").stream()
                            .map(node -> cloneNode(context, preferredLocales, node.get("_id").asString(),
                                    UUID.randomUUID().toString(), node.get("nodeType").asString())
                                    .thenOnResult(clonedNode -> node.put("_id", clonedNode.getId())))
                            .collect(toList()))
                            .thenAsync(ignored -> Promises.newPromise(() -> pageNodeConfig));
                })
                .thenAsync(nodeConfig -> connectionFactory.getConnectionAsync()
                        .thenAsync(connection -> connection.createAsync(context,
                                Requests.newCreateRequest(NODES_ENDPOINT.child(nodeType), newNodeId,
                                nodeConfig.put(ResourceResponse.FIELD_CONTENT_ID, newNodeId))
                                        .setPreferredLocales(preferredLocales))));
    }

    /**
     * Removes all of the nodes listed in the tree config.
     * @param context Request context
     * @param treeConfig New tree config
     * @return List of Promises to remove the nodes
     */
    private Promise<List<ResourceResponse>, ResourceException> deleteNodes(Context context, JsonValue treeConfig) {
        // Deletes each entry of the tree's nodes map at nodes/<nodeType>/<key>, all in parallel.
        // The combined promise fails if any single delete fails.
        return Promises.when(treeConfig.get(NODES_KEY).stream()
                .map(node -> connectionFactory.getConnectionAsync()
                        .thenAsync(connection -> connection.deleteAsync(context,
                                Requests.newDeleteRequest(NODES_ENDPOINT
                                        .child(node.get(NODE_TYPE_KEY).asString())
                                        .child(node.getPointer().leaf())))))
                .collect(toList()));
    }

    /**
     * The context is ignored; the same prebuilt schema is returned for every caller and locale.
     */
    @Override
    JsonValue createSchema(Optional<Context> context) {
        return jsonSchema;
    }

    @Override
    protected JsonValue createTemplate() {
        // A new tree template starts at the failure node ID and has empty nodes and staticNodes
        // maps.
        return json(object(
                field("entryNodeId", TREE_NODE_FAILURE_ID),
                field(NODES_KEY, object()),
                field("staticNodes", object()))
        );
    }

    /**
     * Checks that entryNodeId is not blank and that the tree converts to attributes covering every
     * required schema attribute. Conversion errors are reported as 400.
     */
    private void validateTree(JsonValue tree, Realm realm) throws BadRequestException, InternalServerErrorException {
        try {
            if (StringUtils.isBlank(tree.get("entryNodeId").asString())) {
                throw new BadRequestException("Node with ID entryNodeId must exist in the tree.");
            }
            // validate the tree contents
            Map<String, Set<String>> treeAttributes = treeConverter.fromJson(realm.asPath(), tree);
            validateMissingAttributes(treeAttributes, treeSchema);
        } catch (JsonException ex) {
            // A JsonException from malformed content becomes 400 Bad Request with the converter's
            // message.
            throw new BadRequestException(ex.getMessage(), ex);
        }
    }

    /**
     * Validates the create/update attribute set of tree.
     *
     * @param attributes
     *            The attribute Set.
     * @throws BadRequestException
     *            If a required attribute is missing.
     */
    private void validateMissingAttributes(Map<String, Set<String>> attributes, ServiceSchema schema)
            throws BadRequestException {
        // The set is case-insensitive, so an attribute present under a name that differs only in
        // case counts as supplied. The error names the alphabetically first missing name; for
        // example, with schema {entryNodeId, nodes} and attributes {nodes}, the message is
        // "Missing required attribute 'entryNodeId'".
        TreeSet<String> missingAttributes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        // Collect all the defined attributes
        missingAttributes.addAll(schema.getAttributeSchemaNames());
        // Remove the ones that are referenced
        missingAttributes.removeAll(attributes.keySet());

        // Remove the attributes which are not required
        missingAttributes.remove(RequiredValueValidator.class.getSimpleName());
        // Each name removed here and on the line above is optional for a tree; any other attribute
        // the schema defines must appear among the converted attribute names.
        missingAttributes.remove(NodeValueValidator.class.getSimpleName());
        missingAttributes.remove(DESCRIPTION_KEY);
        missingAttributes.remove(UI_CONFIG_KEY);
        missingAttributes.remove(STATIC_NODES_KEY);
        missingAttributes.remove("identityResource");

        if (!missingAttributes.isEmpty()) {
            throw new BadRequestException("Missing required attribute '" + missingAttributes.iterator().next() + "'");
        }
    }

    /**
     * Every operation resolves its realm this way, so requests must carry a RealmContext in their
     * context chain.
     */
    private Realm getRealm(Context context) {
        return context.asContext(RealmContext.class).getRealm();
    }

    /**
     * Upserts nodes from the tree.
     * @param context Request context
     * @param treeConfig Tree config
     * @return List of invalid node types
     */
    private List<String> upsertNodes(Context context, JsonValue treeConfig) {
        // Walks the tree's nodes and creates or updates each node config, collecting the types of
        // those that fail. Failures do not stop the loop.
        List<String> invalidNodes = new ArrayList<>();
        for (JsonValue node : treeConfig.get(NODES_KEY)) {
            // A node without config is written with an empty object.
            JsonValue nodeConfig = node.get("config").defaultTo(json(object()));
            String nodeType = node.get(NODE_TYPE_KEY).asString();
            // The node ID is the entry's _id if present, otherwise its key in the map, and must
            // parse as a UUID. A non-UUID value throws IllegalArgumentException, which is not
            // caught in this method.
            UUID nodeId = UUID.fromString(node.isDefined(ResourceResponse.FIELD_CONTENT_ID)
                    ? node.get(ResourceResponse.FIELD_CONTENT_ID).asString() : node.getPointer().leaf());
            try {
                upsertNode(context, nodeType, nodeId, nodeConfig);
            } catch (ResourceException e) {
                // Only the type is recorded, so create and update report which types failed, not
                // which node IDs.
                invalidNodes.add(nodeType);
            }
            if (nodeType.equals("PageNode")) {
                // The page's config is walked as if it were a tree, so its own nodes are written
                // too. This recursion runs even when writing the page itself failed.
                invalidNodes.addAll(upsertNodes(context, nodeConfig));
            }
        }
        return invalidNodes;
    }

    /**
     * Upserts the node. If the create fails with either precondition failed or conflict, will perform an update.
     * @param context Request context
     * @param nodeType Type of the node
     * @param nodeId ID of the node
     * @param nodeConfig Node Config
     * @throws ResourceException Exception thrown during the upsert of the node.
     */
    private void upsertNode(Context context, String nodeType, UUID nodeId, JsonValue nodeConfig)
            throws ResourceException {
        // Builds the same path as NODES_ENDPOINT with the node type appended.
        ResourcePath path = ResourcePath.resourcePath("realm-config")
                .child("authentication").child("authenticationtrees").child("nodes").child(nodeType);
        try {
            // A synchronous create with the client-chosen ID. A 412 or 409 means the node already
            // exists, so submitting the same tree again overwrites existing nodes instead of
            // failing.
            connectionFactory.getConnection().create(context,
                    Requests.newCreateRequest(path, nodeId.toString(), nodeConfig));
        } catch (PreconditionFailedException | ConflictException e) {
            try {
                connectionFactory.getConnection().update(context,
                        Requests.newUpdateRequest(path, nodeId.toString(), nodeConfig));
            } catch (ResourceException ex) {
                // An update failure is logged and rethrown from this catch clause; the sibling
                // ResourceException clause below does not catch it, so it is logged only once.
                debug.error("Failed to update a node from tree config", ex);
                throw ex;
            }
        } catch (ResourceException e) {
            // Any other create failure, such as a rejected config, is logged and passed to
            // upsertNodes, which records the node type.
            debug.error("Failed to create a node from tree config", e);
            throw e;
        }
    }

    /**
     * The API description is fixed at construction, so the producer argument is not used.
     */
    @Override
    public ApiDescription api(ApiProducer<ApiDescription> apiProducer) {
        return description;
    }

    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        return description;
    }

    /**
     * Listeners are ignored, because the description built in the constructor is never replaced.
     */
    @Override
    public void addDescriptorListener(Describable.Listener listener) {
        // this api will never change so no need to implement
    }

    @Override
    public void removeDescriptorListener(Describable.Listener listener) {
        // this api will never change so no need to implement
    }

    /**
     * Every operation builds a fresh manager for authenticationTreesService and fetches the
     * realm's organization configuration by DN. The tree sub-configs live under that
     * configuration.
     */
    private ServiceConfig getTreeContainerConfig(Realm realm) throws SMSException, SSOException {
        ServiceConfigManager scm = serviceConfigManagerFactory.create("authenticationTreesService", "1.0");
        return scm.getOrganizationConfig(realm.asDN(), null);
    }
}
