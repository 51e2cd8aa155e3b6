/*
 * Builds the request router for one schema type: the global handler gets a single data store
 * route, while the organization handler gets routes for trees, tree nodes, circles of trust,
 * identity repositories, data stores, STS services and agents. Each route is a DeferredHandler,
 * which first checks the caller's session and admin rights, then builds the provider for that path
 * variable value on first use and caches it. Schemas are looked up by service name. A missing
 * service or sub-schema becomes a 404, and a failed SMS read becomes a 500. ActionHandler wraps
 * the STS providers so that only their descriptive actions are reachable.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.net.HttpURLConnection;
import java.security.AccessController;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Resources;
import org.braledex.json.resource.Router;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.errors.AgentResourceExceptionMappingHandler;
import org.braledex.openam.identity.idm.AMIdentityRepositoryFactory;
import org.braledex.openam.rest.RestUtils;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Routes the requests under {@code realm-config} (organization schemas) or {@code global-config} (global schemas)
 * to the SMS providers, each built on the first request that reaches it. Requests need an administrator's session.
 */
public class SmsRequestHandler extends Router {

    /** The singleton provider factory belongs to the factory's shape; no route here needs a generic singleton. */
    @Inject
    SmsRequestHandler(@Assisted SchemaType schemaType, @Assisted SmsSingletonProviderFactory singletonProviderFactory,
            @Named(SmsGuiceModule.TREE_NODES) SmsCollectionProviderFactory treeNodes,
            @Named(SmsGuiceModule.CIRCLES_OF_TRUST) SmsCollectionProviderFactory circlesOfTrust,
            @Named(SmsGuiceModule.ID_REPOSITORIES) SmsCollectionProviderFactory idRepositories,
            @Named(SmsGuiceModule.GLOBAL_DATA_STORES) SmsCollectionProviderFactory globalDataStores,
            AuthTreesCollectionProviderFactory authTrees, PageNodesCollectionProviderFactory pageNodes,
            RestStsResourceProviderFactory restSts, SoapStsResourceProviderFactory soapSts,
            Provider<SmsAgentsEndpointFunctions.AgentQueryFunction> agentQuery,
            Provider<SmsAgentsEndpointFunctions> agentFunctions,
            Provider<AgentResourceExceptionMappingHandler> agentErrors, NodeRegistry nodeRegistry,
            SmsJsonConverterFactory converters, @Named("AMResourceBundleCache") AMResourceBundleCache bundles,
            @Named("DefaultLocale") Locale defaultLocale, AMIdentityRepositoryFactory idRepoFactory,
            DataStoreLookup dataStoreLookup) {
        // The global handler registers exactly one route and returns early, so none of the
        // organization routes below exist under global-config.
        if (schemaType == SchemaType.GLOBAL) {
            addRoute("services/DataStoreService/config", deferred(() -> {
                // The global schema of the data store service is the root. Its
                // "dataStoreContainer" sub-schema holds the data store types; if the container has
                // exactly one sub-schema, for example {"LDAP"}, that one is the data store schema,
                // otherwise the container stands in for it.
                ServiceSchema root = schema("amDataStoreService", SchemaType.GLOBAL);
                ServiceSchema container = subSchema(root, "dataStoreContainer");
                ServiceSchema dataStore = onlySubSchemaOrSelf(container);
                // The sub-schema path passed on has two entries, container first and data store
                // schema second, and the URI path is "config".
                return Resources.newHandler(globalDataStores.create(converters.create(dataStore, false), dataStore,
                        SchemaType.GLOBAL, root, Arrays.asList(container, dataStore), "config", false));
            }));
            return;
        }
        // Trees are served by the "tree" sub-schema of the organization schema of
        // authenticationTreesService.
        addRoute("authentication/authenticationtrees/trees", deferred(() -> Resources.newHandler(
                authTrees.create(subSchema(schema("authenticationTreesService"), "tree")))));
        addRoute("authentication/authenticationtrees/nodes/{nodeType}", new DeferredHandler("nodeType", requested -> {
            // The requested node type is matched case-insensitively against the registered node
            // service names, and the registry's spelling is used from here on. An unmatched value
            // throws, so nothing is cached and a later request retries the lookup.
            String nodeType = nodeRegistry.getNodeTypeServiceNames().stream().filter(requested::equalsIgnoreCase)
                    .findFirst().orElseThrow(() -> new NotFoundException("Unknown node type '" + requested + "'"));
            ServiceSchema root = schema(nodeType);
            // PageNode gets its own provider, with the root schema passed as both arguments. Every
            // other node type becomes a tree-node collection keyed by its node type.
            return "PageNode".equals(nodeType) ? Resources.newHandler(pageNodes.create(root, root))
                    : collection(treeNodes, converters, root, null, nodeType);
        }));
        // Circles of trust are a collection of the sunFMCOTConfig organization schema, taking its
        // only sub-schema when it has exactly one.
        addRoute("federation/circlesoftrust", deferred(() -> collection(circlesOfTrust, converters,
                schema("sunFMCOTConfig"), null, "circlesoftrust")));
        // The {type} value both names the identity repository sub-schema and becomes the URI path.
        // An unknown type is a 404 from subSchema.
        addRoute("services/id-repositories/{type}", new DeferredHandler("type", type -> collection(idRepositories,
                converters, schema("sunIdentityRepositoryService"), type, type)));
        // This provider is built directly rather than through an assisted factory, with
        // "DataStoreService" passed along as a string.
        addRoute("services/DataStoreService", deferred(() -> Resources.newHandler(new SmsDataStoreConfigProvider(
                schema("amDataStoreService"), "DataStoreService", bundles, defaultLocale, idRepoFactory, converters,
                dataStoreLookup))));
        // The STS providers are wrapped so that only the schema, template and getType actions
        // reach them; every other operation is refused.
        addRoute("services/rest-sts", deferred(() -> new ActionHandler(
                restSts.create(schema("RestSecurityTokenService")))));
        addRoute("services/soap-sts", deferred(() -> new ActionHandler(
                soapSts.create(schema("SoapSecurityTokenService")))));
        addRoute("agents/{agentType}", new DeferredHandler("agentType", agentType -> {
            // The agent type is validated against the AgentService sub-schemas, and the
            // sub-schema's own name is passed on, not the raw path value. The cache is still keyed
            // by the raw value, so two spellings each build a handler.
            String name = subSchema(schema("AgentService"), agentType).getName();
            try {
                return Resources.newHandler(new SmsAgentsResource(bundles, defaultLocale, agentQuery.get(),
                        agentFunctions.get(), agentErrors.get(), name, dataStoreLookup));
            } catch (SMSException | IdRepoException | SSOException e) {
                // Checked failures while constructing the agents resource become a 500, and
                // because the build failed, the next request tries again.
                throw new InternalServerErrorException("Unable to read the agent schema: " + e.getMessage(), e);
            }
        }));
    }

    /** A handler that builds its delegate on the first request, for handlers that depend on each other. */
    static RequestHandler deferred(HandlerSupplier supplier) {
        // With no variable, the cache key is always the empty string, so the one supplier runs
        // until its first success and that handler is then reused.
        return new DeferredHandler(null, value -> supplier.get());
    }

    /** A collection of the root schema's configs, or of one sub-schema's (the only one when not named). */
    private static RequestHandler collection(SmsCollectionProviderFactory factory, SmsJsonConverterFactory converters,
            ServiceSchema root, String subSchema, String uriPath) throws ResourceException {
        // A named sub-schema must exist. Otherwise the root's single sub-schema is used, or the
        // root when it has zero or several. The one-entry path and the true flag are passed to the
        // factory unchanged.
        ServiceSchema schema = subSchema != null ? subSchema(root, subSchema) : onlySubSchemaOrSelf(root);
        return Resources.newHandler(factory.create(converters.create(schema, false), schema, SchemaType.ORGANIZATION,
                root, Collections.singletonList(schema), uriPath, true));
    }

    private static ServiceSchema schema(String serviceName) throws ResourceException {
        return schema(serviceName, SchemaType.ORGANIZATION);
    }

    /**
     * Schemas are read with the admin token, and the caller's rights are checked separately in
     * DeferredHandler. An SMSException or SSOException leaves the result null, so every kind of
     * lookup failure surfaces as the same 404.
     */
    private static ServiceSchema schema(String serviceName, SchemaType type) throws ResourceException {
        ServiceSchema result = null;
        try {
            result = new ServiceSchemaManager(serviceName, AccessController.doPrivileged(
                    AdminTokenAction.getInstance())).getSchema(type);
        } catch (SMSException | SSOException e) {
            // an unknown service: no schema
        }
        if (result == null) {
            throw new NotFoundException("No " + type + " schema of service '" + serviceName + "'");
        }
        return result;
    }

    private static ServiceSchema subSchema(ServiceSchema parent, String name) throws ResourceException {
        try {
            // A null sub-schema means the name is not a type of this service, which is the
            // client's error (404). An SMS read failure is the server's (500).
            ServiceSchema result = parent.getSubSchema(name);
            if (result == null) {
                throw new NotFoundException("'" + name + "' is not a type of " + parent.getServiceName());
            }
            return result;
        } catch (SMSException e) {
            throw new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage(), e);
        }
    }

    /** A service whose configurations are all of one sub-schema keeps them in that sub-schema. */
    private static ServiceSchema onlySubSchemaOrSelf(ServiceSchema parent) throws ResourceException {
        try {
            Set<String> names = parent.getSubSchemaNames();
            // For example, a parent with sub-schema names {"tree"} yields the "tree" sub-schema,
            // while one with no names or with two yields the parent itself.
            return names.size() == 1 ? parent.getSubSchema(names.iterator().next()) : parent;
        } catch (SMSException e) {
            throw new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage(), e);
        }
    }

    /** Builds a handler. */
    @FunctionalInterface
    interface HandlerSupplier {
        RequestHandler get() throws ResourceException;
    }

    /** Builds the handler for one value of a path variable. */
    @FunctionalInterface
    private interface HandlerBuilder {
        /**
         * The value is the path variable's text as requested, or the empty string for routes
         * without a variable.
         */
        RequestHandler build(String value) throws ResourceException;
    }

    /** One handler call. */
    @FunctionalInterface
    private interface HandlerCall<T> {
        Promise<T, ResourceException> apply(RequestHandler handler);
    }

    /**
     * Delegates to the handler built for the path variable's value, built on first use (a failed build is retried);
     * the providers act as the caller, so a request without the caller's session, or of a caller who does not administer
     * the realm, is refused.
     */
    private static final class DeferredHandler implements RequestHandler {
        /**
         * The variable is null for routes without a path variable.
         */
        private final String variable;
        private final HandlerBuilder builder;
        /**
         * The cache maps each requested value to its built handler. Entries are only ever added,
         * never removed.
         */
        private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();

        DeferredHandler(String variable, HandlerBuilder builder) {
            this.variable = variable;
            this.builder = builder;
        }

        private <T> Promise<T, ResourceException> with(Context context, HandlerCall<T> call) {
            // The session check comes first and the admin check second, both before any lookup or
            // build. A request without a caller token therefore gets a 401 and never causes schema
            // reads.
            if (!context.containsContext(SSOTokenContext.class)
                    || context.asContext(SSOTokenContext.class).getCallerSSOToken() == null) {
                return ResourceException.newResourceException(HttpURLConnection.HTTP_UNAUTHORIZED, "A session is required")
                        .asPromise();
            }
            // A caller with a session who fails RestUtils.isAdmin gets a 403.
            if (!RestUtils.isAdmin(context)) {
                return new ForbiddenException("Only an administrator of the realm may do this").asPromise();
            }
            // The value is read from the template variables that the Router placed in the
            // UriRouterContext.
            String value = variable == null ? ""
                    : context.asContext(UriRouterContext.class).getUriTemplateVariables().get(variable);
            try {
                // The lock-free read serves every request after the first. The second read, under
                // the lock, ensures that concurrent first requests build the handler only once.
                RequestHandler handler = handlers.get(value);
                if (handler == null) {
                    synchronized (handlers) {
                        handler = handlers.get(value);
                        if (handler == null) {
                            // If the build throws, the put is skipped, so the failure is returned
                            // and a later request builds again.
                            handler = builder.build(value);
                            handlers.put(value, handler);
                        }
                    }
                }
                // Only a build can throw ResourceException here. Failures of the delegated call
                // arrive inside its returned promise.
                return call.apply(handler);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            // Every one of the six operations passes through with(), so the session and admin
            // checks and the lazy build apply to all of them.
            return with(context, h -> h.handleAction(context, request));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            return with(context, h -> h.handleCreate(context, request));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            return with(context, h -> h.handleDelete(context, request));
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler handler) {
            return with(context, h -> h.handleQuery(context, request, handler));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            return with(context, h -> h.handleRead(context, request));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            return with(context, h -> h.handleUpdate(context, request));
        }
    }

    /** Serves the schema, template and getType actions of a provider without configurations of its own. */
    private static final class ActionHandler implements RequestHandler {
        private final SmsResourceProvider provider;

        ActionHandler(SmsResourceProvider provider) {
            this.provider = provider;
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            // String.valueOf turns a null action into "null", which falls to the default 400
            // instead of failing in the switch.
            switch (String.valueOf(request.getAction())) {
            case "schema":
                return provider.schema(context);
            case "template":
                return provider.template();
            case "getType":
                return provider.getType(context);
            default:
                return new BadRequestException("Action '" + request.getAction() + "' is not supported").asPromise();
            }
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            return notSupported();
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            return notSupported();
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler handler) {
            return notSupported();
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            return notSupported();
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            return notSupported();
        }

        /**
         * Create, read, update, delete and query all share this single refusal.
         */
        private static <T> Promise<T, ResourceException> notSupported() {
            return new NotSupportedException("Only the schema, template and getType actions are supported")
                    .asPromise();
        }
    }
}
