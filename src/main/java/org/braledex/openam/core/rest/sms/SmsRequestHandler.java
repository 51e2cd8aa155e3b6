package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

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
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the requests under {@code realm-config} (organization schemas) or {@code global-config} (global schemas)
 * to the SMS providers. Each provider is created on the first request that reaches it, so a service missing
 * from the store answers 404 instead of failing the injector.
 */
public class SmsRequestHandler implements RequestHandler {

    private static final String PAGE_NODE = "PageNode";

    private final Logger debug = LoggerFactory.getLogger(SmsRequestHandler.class);
    private final Router router = new Router();
    private final SchemaType schemaType;
    private final SmsSingletonProviderFactory singletonProviderFactory;
    private final Factories factories;
    private final SmsJsonConverterFactory converterFactory;
    private final AMResourceBundleCache resourceBundleCache;
    private final Locale defaultLocale;
    private final AMIdentityRepositoryFactory idRepoFactory;
    private final DataStoreLookup dataStoreLookup;

    @Inject
    SmsRequestHandler(@Assisted SchemaType schemaType,
            @Assisted SmsSingletonProviderFactory singletonProviderFactory,
            Factories factories,
            SmsJsonConverterFactory converterFactory,
            @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale,
            AMIdentityRepositoryFactory idRepoFactory,
            DataStoreLookup dataStoreLookup) {
        this.schemaType = schemaType;
        this.singletonProviderFactory = singletonProviderFactory;
        this.factories = factories;
        this.converterFactory = converterFactory;
        this.resourceBundleCache = resourceBundleCache;
        this.defaultLocale = defaultLocale;
        this.idRepoFactory = idRepoFactory;
        this.dataStoreLookup = dataStoreLookup;
        if (schemaType == SchemaType.GLOBAL) {
            router.addRoute("services/DataStoreService/config", deferred(this::globalDataStores));
        } else {
            router.addRoute("authentication/authenticationtrees/trees", deferred(this::trees));
            router.addRoute("authentication/authenticationtrees/nodes/{nodeType}", new DeferredHandler("nodeType",
                    this::nodes));
            router.addRoute("federation/circlesoftrust", deferred(this::circlesOfTrust));
            router.addRoute("services/id-repositories/{type}", new DeferredHandler("type", this::idRepositories));
            router.addRoute("services/DataStoreService", deferred(this::dataStoreService));
            router.addRoute("services/rest-sts", deferred(() -> new ActionHandler(
                    factories.restSts.create(schema("RestSecurityTokenService", SchemaType.ORGANIZATION)))));
            router.addRoute("services/soap-sts", deferred(() -> new ActionHandler(
                    factories.soapSts.create(schema("SoapSecurityTokenService", SchemaType.ORGANIZATION)))));
            router.addRoute("agents/{agentType}", new DeferredHandler("agentType", this::agents));
        }
        router.addRoute("services/{serviceName}", new DeferredHandler("serviceName", this::service));
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return hasCaller(context) ? router.handleAction(context, request) : unauthorized();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return hasCaller(context) ? router.handleCreate(context, request) : unauthorized();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return hasCaller(context) ? router.handleDelete(context, request) : unauthorized();
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return hasCaller(context) ? router.handleQuery(context, request, handler) : unauthorized();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return hasCaller(context) ? router.handleRead(context, request) : unauthorized();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return hasCaller(context) ? router.handleUpdate(context, request) : unauthorized();
    }

    /** The providers act as the caller, so a request without the caller's session cannot be served. */
    private boolean hasCaller(Context context) {
        return context.containsContext(SSOTokenContext.class)
                && context.asContext(SSOTokenContext.class).getCallerSSOToken() != null;
    }

    private <T> Promise<T, ResourceException> unauthorized() {
        return ResourceException.newResourceException(401, "A session is required")
                .asPromise();
    }

    /**
     * A handler that builds its delegate on the first request, for wiring handlers that depend on each other.
     *
     * @param supplier Builds the delegate.
     * @return The handler.
     */
    static RequestHandler deferred(HandlerSupplier supplier) {
        return new DeferredHandler(null, value -> supplier.get());
    }

    private RequestHandler trees() throws ResourceException {
        ServiceSchema treeSchema = subSchema(schema("authenticationTreesService", SchemaType.ORGANIZATION), "tree");
        return Resources.newHandler(factories.authTrees.create(treeSchema));
    }

    private RequestHandler nodes(String requestedType) throws ResourceException {
        String nodeType = factories.nodeRegistry.getNodeTypeServiceNames().stream()
                .filter(requestedType::equalsIgnoreCase)
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Unknown node type '" + requestedType + "'"));
        ServiceSchema root = schema(nodeType, SchemaType.ORGANIZATION);
        ServiceSchema nodeSchema = onlySubSchemaOrSelf(root);
        if (PAGE_NODE.equals(nodeType)) {
            return Resources.newHandler(factories.pageNodes.create(nodeSchema, root));
        }
        return Resources.newHandler(factories.treeNodes.create(converterFactory.create(nodeSchema, false), nodeSchema,
                SchemaType.ORGANIZATION, root, Collections.singletonList(nodeSchema), nodeType, true));
    }

    private RequestHandler circlesOfTrust() throws ResourceException {
        ServiceSchema root = schema("sunFMCOTConfig", SchemaType.ORGANIZATION);
        ServiceSchema cotSchema = onlySubSchemaOrSelf(root);
        return Resources.newHandler(factories.circlesOfTrust.create(converterFactory.create(cotSchema, false),
                cotSchema, SchemaType.ORGANIZATION, root, Collections.singletonList(cotSchema), "circlesoftrust",
                true));
    }

    private RequestHandler idRepositories(String repoType) throws ResourceException {
        ServiceSchema root = schema("sunIdentityRepositoryService", SchemaType.ORGANIZATION);
        ServiceSchema repoSchema = subSchema(root, repoType);
        return Resources.newHandler(factories.idRepositories.create(converterFactory.create(repoSchema, false),
                repoSchema, SchemaType.ORGANIZATION, root, Collections.singletonList(repoSchema), repoType, true));
    }

    private RequestHandler dataStoreService() throws ResourceException {
        return Resources.newHandler(new SmsDataStoreConfigProvider(
                schema("amDataStoreService", SchemaType.ORGANIZATION), "DataStoreService", resourceBundleCache,
                defaultLocale, idRepoFactory, converterFactory, dataStoreLookup));
    }

    private RequestHandler globalDataStores() throws ResourceException {
        ServiceSchema root = schema("amDataStoreService", SchemaType.GLOBAL);
        ServiceSchema container = subSchema(root, "dataStoreContainer");
        ServiceSchema dataStore = onlySubSchemaOrSelf(container);
        return Resources.newHandler(factories.globalDataStores.create(converterFactory.create(dataStore, false),
                dataStore, SchemaType.GLOBAL, root, Arrays.asList(container, dataStore), "config", false));
    }

    private RequestHandler agents(String agentType) throws ResourceException {
        subSchema(schema("AgentService", SchemaType.ORGANIZATION), agentType);
        try {
            return Resources.newHandler(new SmsAgentsResource(resourceBundleCache, defaultLocale,
                    factories.agentQuery.get(), factories.agentFunctions.get(), factories.agentErrors.get(), agentType,
                    dataStoreLookup));
        } catch (SMSException | IdRepoException | SSOException e) {
            debug.error("Unable to serve agents of type {}", agentType, e);
            throw new InternalServerErrorException("Unable to read the agent schema: " + e.getMessage(), e);
        }
    }

    private RequestHandler service(String serviceName) throws ResourceException {
        ServiceSchema serviceSchema = schema(serviceName, schemaType);
        return Resources.newHandler(singletonProviderFactory.create(converterFactory.create(serviceSchema, false),
                serviceSchema, null, schemaType, serviceSchema, Collections.emptyList(), serviceName, false));
    }

    private ServiceSchema schema(String serviceName, SchemaType type) throws ResourceException {
        ServiceSchema result;
        try {
            SSOToken token = AccessController.doPrivileged(AdminTokenAction.getInstance());
            result = new ServiceSchemaManager(serviceName, token).getSchema(type);
        } catch (SMSException | SSOException e) {
            debug.debug("No service {}", serviceName, e);
            result = null;
        }
        if (result == null) {
            throw new NotFoundException("No " + type + " schema of service '" + serviceName + "'");
        }
        return result;
    }

    private ServiceSchema subSchema(ServiceSchema parent, String name) throws ResourceException {
        try {
            for (String subSchemaName : parent.getSubSchemaNames()) {
                if (subSchemaName.equalsIgnoreCase(name)) {
                    return parent.getSubSchema(subSchemaName);
                }
            }
        } catch (SMSException e) {
            throw new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage(), e);
        }
        throw new NotFoundException("'" + name + "' is not a type of " + parent.getServiceName());
    }

    /** A service whose configurations are all of one sub-schema keeps them in that sub-schema. */
    private ServiceSchema onlySubSchemaOrSelf(ServiceSchema parent) throws ResourceException {
        try {
            Set<String> names = parent.getSubSchemaNames();
            return names.size() == 1 ? parent.getSubSchema(names.iterator().next()) : parent;
        } catch (SMSException e) {
            throw new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage(), e);
        }
    }

    /** The provider factories that the routes use. */
    static final class Factories {
        private final SmsCollectionProviderFactory treeNodes;
        private final SmsCollectionProviderFactory circlesOfTrust;
        private final SmsCollectionProviderFactory idRepositories;
        private final SmsCollectionProviderFactory globalDataStores;
        private final AuthTreesCollectionProviderFactory authTrees;
        private final PageNodesCollectionProviderFactory pageNodes;
        private final RestStsResourceProviderFactory restSts;
        private final SoapStsResourceProviderFactory soapSts;
        private final Provider<SmsAgentsEndpointFunctions.AgentQueryFunction> agentQuery;
        private final Provider<SmsAgentsEndpointFunctions> agentFunctions;
        private final Provider<AgentResourceExceptionMappingHandler> agentErrors;
        private final NodeRegistry nodeRegistry;

        @Inject
        Factories(@Named(SmsGuiceModule.TREE_NODES) SmsCollectionProviderFactory treeNodes,
                @Named(SmsGuiceModule.CIRCLES_OF_TRUST) SmsCollectionProviderFactory circlesOfTrust,
                @Named(SmsGuiceModule.ID_REPOSITORIES) SmsCollectionProviderFactory idRepositories,
                @Named(SmsGuiceModule.GLOBAL_DATA_STORES) SmsCollectionProviderFactory globalDataStores,
                AuthTreesCollectionProviderFactory authTrees, PageNodesCollectionProviderFactory pageNodes,
                RestStsResourceProviderFactory restSts, SoapStsResourceProviderFactory soapSts,
                Provider<SmsAgentsEndpointFunctions.AgentQueryFunction> agentQuery,
                Provider<SmsAgentsEndpointFunctions> agentFunctions,
                Provider<AgentResourceExceptionMappingHandler> agentErrors, NodeRegistry nodeRegistry) {
            this.treeNodes = treeNodes;
            this.circlesOfTrust = circlesOfTrust;
            this.idRepositories = idRepositories;
            this.globalDataStores = globalDataStores;
            this.authTrees = authTrees;
            this.pageNodes = pageNodes;
            this.restSts = restSts;
            this.soapSts = soapSts;
            this.agentQuery = agentQuery;
            this.agentFunctions = agentFunctions;
            this.agentErrors = agentErrors;
            this.nodeRegistry = nodeRegistry;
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
        RequestHandler build(String value) throws ResourceException;
    }

    /**
     * Delegates to the handler built for the value of a path variable (or for no variable), building it on
     * first use. A failed build is not kept, so it is tried again on the next request.
     */
    private static final class DeferredHandler implements RequestHandler {
        private final String variable;
        private final HandlerBuilder builder;
        private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();

        DeferredHandler(String variable, HandlerBuilder builder) {
            this.variable = variable;
            this.builder = builder;
        }

        private RequestHandler delegate(Context context) throws ResourceException {
            String value = variable == null ? ""
                    : context.asContext(UriRouterContext.class).getUriTemplateVariables().get(variable);
            RequestHandler handler = handlers.get(value);
            if (handler == null) {
                synchronized (handlers) {
                    handler = handlers.get(value);
                    if (handler == null) {
                        handler = builder.build(value);
                        handlers.put(value, handler);
                    }
                }
            }
            return handler;
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            try {
                return delegate(context).handleAction(context, request);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            try {
                return delegate(context).handleCreate(context, request);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            try {
                return delegate(context).handleDelete(context, request);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler handler) {
            try {
                return delegate(context).handleQuery(context, request, handler);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            try {
                return delegate(context).handleRead(context, request);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            try {
                return delegate(context).handleUpdate(context, request);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }
    }

    /** Serves the schema, template and getType actions of a provider that has no configurations of its own. */
    private static final class ActionHandler implements RequestHandler {
        private final SmsResourceProvider provider;

        ActionHandler(SmsResourceProvider provider) {
            this.provider = provider;
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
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
            return new NotSupportedException("Only the schema, template and getType actions are supported")
                    .asPromise();
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            return new NotSupportedException("Only the schema, template and getType actions are supported")
                    .asPromise();
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler handler) {
            return new NotSupportedException("Only the schema, template and getType actions are supported")
                    .asPromise();
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            return new NotSupportedException("Only the schema, template and getType actions are supported")
                    .asPromise();
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            return new NotSupportedException("Only the schema, template and getType actions are supported")
                    .asPromise();
        }
    }
}
