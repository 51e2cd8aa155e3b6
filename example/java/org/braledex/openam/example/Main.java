package org.braledex.openam.example;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.config.AuthServiceConfig;
import com.sun.identity.authentication.service.CompositeAdvices;
import com.sun.identity.sm.SMSEntry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import org.braledex.authz.filter.api.AuthorizationResult;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Resources;
import org.braledex.json.resource.Router;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.auth.nodes.framework.token.SuspendedAuthSession;
import org.braledex.openam.auth.nodes.framework.token.SuspendedAuthSessionStore;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.core.guice.ServletContextCache;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.rest.authn.AuthIdHelper;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthResponseException;
import org.braledex.openam.core.rest.authn.trees.AuthTrees;
import org.braledex.openam.core.rest.authn.trees.AuthTreesGuiceModule;
import org.braledex.openam.core.rest.devices.CoreRestDeviceGuiceModule;
import org.braledex.openam.core.rest.devices.profile.DeviceProfileResource;
import org.braledex.openam.core.rest.sms.SmsGuiceModule;
import org.braledex.openam.core.rest.sms.SmsRequestHandler;
import org.braledex.openam.headers.CookieUtilsWrapper;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.authz.ResourceOwnerOrSuperUserAuthzModule;
import org.braledex.openam.rest.resource.LocaleContext;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.sm.config.ConsoleConfigHandler;
import org.braledex.openam.transactions.core.TransactionService;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.stubs.Seed;
import org.braledex.stubs.StandInsModule;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * The start: the host's part that the full server plays. It starts the stand-in LDAP server, builds the injector
 * from the project's modules and the stand-ins' module, and serves the REST endpoints over HTTP on 127.0.0.1.
 * Settings (system properties): {@code http.port} (8080), {@code ldap.port} (50389), {@code seed.file}.
 */
public final class Main {

    /**
     * One shared mapper both parses request bodies and serializes every response entity; Jackson's
     * ObjectMapper can be shared across request threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The running servers are kept so that stop can close both of them; the injector is kept for
     * callers of getInjector.
     */
    private final InMemoryDirectoryServer ldap;
    private final Server jetty;
    private final Injector injector;

    private Main(InMemoryDirectoryServer ldap, Server jetty, Injector injector) {
        this.ldap = ldap;
        this.jetty = jetty;
        this.injector = injector;
    }

    /**
     * Starts the program and serves until stopped.
     *
     * @param args Not used.
     * @throws Exception When a server cannot start.
     */
    public static void main(String[] args) throws Exception {
        Main main = start();
        // The shutdown hook runs stop when the JVM exits, and join then blocks the main thread
        // until Jetty has stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
        main.jetty.join();
    }

    /**
     * Starts the LDAP server, the injector and the HTTP server.
     *
     * @return The running program.
     * @throws Exception When a server cannot start.
     */
    public static Main start() throws Exception {
        // LDAP starts before the injector is built, so the ldap.port property already holds the
        // port actually bound by the time the modules are created.
        InMemoryDirectoryServer ldap = startLdap();
        Injector injector = Guice.createInjector(new AuthTreesGuiceModule(), new CoreRestDeviceGuiceModule(),
                new SmsGuiceModule(), new StandInsModule());
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        // Integer.getInteger reads the system property and falls back to 8080; a value of 0 lets
        // Jetty choose a free port, which getHttpPort then reports.
        connector.setPort(Integer.getInteger("http.port", 8080));
        jetty.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        // The URL of the classpath file is cut just after its last slash, so the base resource is
        // the directory or jar folder holding it; for example
        // "file:/app/classes/schemaNames.properties" becomes "file:/app/classes/".
        String bundle = Main.class.getResource("/schemaNames.properties").toString();
        handler.setBaseResource(Resource.newResource(bundle.substring(0, bundle.lastIndexOf('/') + 1)));
        // Every endpoint goes through this one servlet, so inside it getPathInfo is the part of
        // the path after /json.
        handler.addServlet(new ServletHolder(new RestServlet(injector)), "/json/*");
        jetty.setHandler(handler);
        jetty.start();
        // The started handler's servlet context is published to ServletContextCache for code that
        // looks it up statically instead of through a request.
        ServletContextCache.setStoredContext(handler.getServletContext());
        return new Main(ldap, jetty, injector);
    }

    private static InMemoryDirectoryServer startLdap() throws Exception {
        // The SMS root suffix becomes the in-memory directory's only base DN, so entries can be
        // added only beneath it.
        String rootSuffix = SMSEntry.getRootSuffix();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(rootSuffix);
        // The bind password for cn=Directory Manager comes from the seed data under ldap.password.
        config.addAdditionalBindCredentials("cn=Directory Manager",
                Seed.data().get("ldap").get("password").asString());
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), Integer.getInteger("ldap.port", 50389), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The base entry takes its naming attribute from the suffix's first RDN; for
        // "dc=example,dc=com" the added line is "dc: example", the value an objectClass domain
        // entry needs.
        RDN rdn = new DN(rootSuffix).getRDN();
        server.add("dn: " + rootSuffix, "objectClass: top", "objectClass: domain",
                rdn.getAttributeNames()[0] + ": " + rdn.getAttributeValues()[0]);
        server.startListening();
        // The bound port is written back into ldap.port, so a configured 0 is replaced by the real
        // port number.
        System.setProperty("ldap.port", String.valueOf(server.getListenPort()));
        return server;
    }

    /**
     * @return The port the HTTP server listens on.
     */
    public int getHttpPort() {
        // start adds only this one connector, so index 0 is it, and getLocalPort gives the port
        // actually bound rather than the configured one.
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /**
     * @return The injector the endpoints are built from.
     */
    public Injector getInjector() {
        return injector;
    }

    /**
     * Stops the HTTP and the LDAP server.
     */
    public void stop() {
        // If Jetty fails to stop, the failure is rethrown unchecked, and the finally block still
        // shuts LDAP down, closing its open connections.
        try {
            jetty.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ldap.shutDown(true);
        }
    }

    /** Translates each HTTP request into the project's calls. */
    private static final class RestServlet extends HttpServlet {
        private final Injector injector;
        /**
         * Two named SMS handlers serve realm-level and global configuration; they are fetched once
         * here and reused for every request.
         */
        private final RequestHandler realmConfig;
        private final RequestHandler globalConfig;
        private final Router users = new Router();

        RestServlet(Injector injector) {
            this.injector = injector;
            this.realmConfig = injector.getInstance(Key.get(SmsRequestHandler.class, Names.named("realm-config")));
            this.globalConfig = injector.getInstance(Key.get(SmsRequestHandler.class, Names.named("global-config")));
            // The route template is matched against the path remaining after the realm segments,
            // which still starts with "users"; {user} captures the user id.
            users.addRoute("users/{user}/devices/profile",
                    Resources.newHandler(injector.getInstance(DeviceProfileResource.class)));
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Empty pieces from leading, trailing or doubled slashes are dropped;
            // "/realms/root/realms/sub/users/alice/devices/profile" gives eight segments, and a
            // missing path gives an empty list, which later leads to 404.
            List<String> segments = new ArrayList<>();
            for (String segment : Objects.toString(req.getPathInfo(), "").split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
            try {
                // The body is read before any parameter, so that a form content type does not consume it.
                JsonValue body = body(req);
                // Global configuration needs at least one segment after "global-config" and always
                // runs in the root realm.
                if (segments.size() > 1 && segments.get(0).equals("global-config")) {
                    serveResource(req, resp, body, globalConfig, Realms.root(),
                            segments.subList(1, segments.size()));
                    return;
                }
                // Every other route must start with realms/root followed by at least one more
                // segment.
                if (segments.size() < 3 || !segments.get(0).equals("realms") || !segments.get(1).equals("root")) {
                    throw ResourceException.newResourceException(ResourceException.NOT_FOUND, "Resource not found");
                }
                StringBuilder realmPath = new StringBuilder();
                int index = 2;
                // Each pass takes one "realms/<name>" pair, but only while at least one segment
                // follows the pair. Tracing the eight segments above: at index 2, 4 < 8 and the
                // segment is "realms", so the path becomes "/sub" and index becomes 4; at index 4
                // the segment is "users", so the loop stops.
                while (index + 2 < segments.size() && segments.get(index).equals("realms")) {
                    realmPath.append('/').append(segments.get(index + 1));
                    index += 2;
                }
                // No nested pairs means the root realm "/"; in the trace above the realm is "/sub"
                // and rest is users/alice/devices/profile.
                Realm realm = Realms.of(realmPath.length() == 0 ? "/" : realmPath.toString());
                List<String> rest = segments.subList(index, segments.size());
                // Authentication takes exactly one remaining segment and only POST; a GET there
                // falls through to 404.
                if (rest.size() == 1 && rest.get(0).equals("authenticate") && req.getMethod().equals("POST")) {
                    authenticate(req, resp, body, realm);
                } else if (rest.size() > 1 && rest.get(0).equals("realm-config")) {
                    serveResource(req, resp, body, realmConfig, realm, rest.subList(1, rest.size()));
                } else if (!rest.isEmpty() && rest.get(0).equals("users")) {
                    // The owner check runs before the request is dispatched; a bare "users" path
                    // passes an empty user id. The users router then receives the whole remainder,
                    // "users" included.
                    authorizeOwner(req, realm, rest.size() > 1 ? rest.get(1) : "");
                    serveResource(req, resp, body, users, realm, rest);
                } else {
                    throw ResourceException.newResourceException(ResourceException.NOT_FOUND, "Resource not found");
                }
            } catch (ResourceException e) {
                // The catch order matters. Resource errors keep their own code and JSON. Auth
                // errors get their own shape. IllegalArgumentException, which includes
                // NumberFormatException from callback parsing and the non-JSON body error, becomes
                // 400 and has to be caught before RuntimeException. Anything else is logged and
                // becomes 500. IOException is not caught and reaches the container.
                write(resp, e.getCode(), e.toJsonValue().getObject());
            } catch (RestAuthException e) {
                writeAuthError(resp, e);
            } catch (IllegalArgumentException e) {
                write(resp, HttpServletResponse.SC_BAD_REQUEST,
                        error(HttpServletResponse.SC_BAD_REQUEST, "Bad Request", e.getMessage()));
            } catch (RuntimeException e) {
                log("Request failed", e);
                // String.valueOf turns a missing exception message into the text "null" rather
                // than leaving the field empty.
                write(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error",
                        String.valueOf(e.getMessage())));
            }
        }

        private void serveResource(HttpServletRequest req, HttpServletResponse resp, JsonValue body,
                RequestHandler handler, Realm realm, List<String> path) throws IOException, ResourceException {
            // A fresh context is built for each call, so the caller's token is validated again
            // here.
            Context context = context(req, realm);
            ResourcePath resourcePath = new ResourcePath(path.toArray(new String[0]));
            String action = req.getParameter("_action");
            Object result;
            switch (req.getMethod()) {
            case "GET":
                // A GET becomes a query only when _queryFilter is present; otherwise it reads the
                // resource at the full path.
                if (req.getParameter("_queryFilter") != null) {
                    QueryRequest query = params(req, Requests.newQueryRequest(resourcePath));
                    query.setQueryFilter(QueryFilters.parse(req.getParameter("_queryFilter")));
                    List<Object> results = new ArrayList<>();
                    // Each result the handler emits goes through content, and resultCount is the
                    // number collected. So two emitted resources give resultCount 2, whatever
                    // totalPagedResults says.
                    QueryResponse response = handler.handleQuery(context, query,
                            r -> results.add(content(r))).getOrThrow();
                    result = Map.of("result", results, "resultCount", results.size(),
                            "totalPagedResults", response.getTotalPagedResults());
                } else {
                    result = content(handler.handleRead(context,
                            params(req, Requests.newReadRequest(resourcePath))).getOrThrow());
                }
                break;
            case "PUT":
                // If-None-Match: * turns PUT into a create: the last segment becomes the new id
                // and the rest becomes the container. For services/foo, foo is created under
                // services; any other PUT updates the full path.
                if ("*".equals(req.getHeader("If-None-Match"))) {
                    CreateRequest create = params(req, Requests.newCreateRequest(resourcePath.parent(),
                            resourcePath.leaf(), body));
                    result = content(handler.handleCreate(context, create).getOrThrow());
                } else {
                    UpdateRequest update = params(req, Requests.newUpdateRequest(resourcePath, body));
                    result = content(handler.handleUpdate(context, update).getOrThrow());
                }
                break;
            case "POST":
                // _action=create creates at the given path without a client id; any other action
                // returns the handler's raw JSON, without _id or _rev added.
                if ("create".equals(action)) {
                    CreateRequest create = params(req, Requests.newCreateRequest(resourcePath, body));
                    result = content(handler.handleCreate(context, create).getOrThrow());
                } else if (action != null) {
                    ActionRequest request = params(req, Requests.newActionRequest(resourcePath, action));
                    request.setContent(body);
                    result = handler.handleAction(context, request).getOrThrow().getJsonContent().getObject();
                } else {
                    throw ResourceException.newResourceException(ResourceException.BAD_REQUEST, "No _action");
                }
                break;
            case "DELETE":
                result = content(handler.handleDelete(context,
                        params(req, Requests.newDeleteRequest(resourcePath))).getOrThrow());
                break;
            default:
                throw ResourceException.newResourceException(ResourceException.METHOD_NOT_ALLOWED,
                        "Method not allowed");
            }
            // Every success is answered with 200, creates included.
            write(resp, HttpServletResponse.SC_OK, result);
        }

        /** A user's devices are served to that user and to super users, as the server's router allows them. */
        private void authorizeOwner(HttpServletRequest req, Realm realm, String user) throws ResourceException {
            // callerToken returns empty both when no token is sent and when it fails validation,
            // so either case is refused with 401 before the authorization module runs.
            if (callerToken(req).isEmpty()) {
                throw ResourceException.newResourceException(HttpServletResponse.SC_UNAUTHORIZED,
                        "A session is required");
            }
            // UriRouterContext supplies the "user" template variable that the router would
            // otherwise have captured, so the module can compare it with the caller. The request
            // argument is passed as null.
            AuthorizationResult result = injector.getInstance(ResourceOwnerOrSuperUserAuthzModule.class)
                    .authorizeRead(new UriRouterContext(context(req, realm), Map.of("user", user)), null).getOrThrow();
            // A refusal becomes 403 carrying the module's own reason.
            if (!result.isAuthorized()) {
                throw ResourceException.newResourceException(ResourceException.FORBIDDEN, result.getReason());
            }
        }

        private Context context(HttpServletRequest req, Realm realm) {
            // The context is built as a chain in which each layer wraps the previous one, so the
            // result carries the token (when valid), the realm and the locale together.
            Context context = new RootContext();
            Optional<SSOToken> token = callerToken(req);
            if (token.isPresent()) {
                context = new SSOTokenContext(context, token.get());
            }
            context = new RealmContext(context, realm);
            // Servlet getLocale returns the server's default locale when Accept-Language is
            // absent, so English is set explicitly in that case.
            return new LocaleContext(context, req.getHeader("Accept-Language") == null
                    ? Locale.ENGLISH : req.getLocale());
        }

        private Optional<SSOToken> callerToken(HttpServletRequest req) {
            // An invalid or expired token raises SSOException, which is treated the same as no
            // token at all.
            String tokenId = tokenId(req);
            if (tokenId == null) {
                return Optional.empty();
            }
            try {
                return Optional.of(SSOTokenManager.getInstance().createSSOToken(tokenId));
            } catch (SSOException e) {
                return Optional.empty();
            }
        }

        private String tokenId(HttpServletRequest req) {
            // A request header with the cookie's name is checked before cookies, so it wins when
            // both are sent; among cookies, the first one with that name is used.
            String name = injector.getInstance(CookieUtilsWrapper.class).getCookieName();
            if (req.getHeader(name) != null) {
                return req.getHeader(name);
            }
            if (req.getCookies() != null) {
                for (Cookie cookie : req.getCookies()) {
                    if (cookie.getName().equals(name)) {
                        return cookie.getValue();
                    }
                }
            }
            return null;
        }

        private static <R extends org.braledex.json.resource.Request> R params(HttpServletRequest req, R request) {
            // Only the first value of each parameter is copied. Names starting with _queryFilter
            // and the _action parameter are left out because they are already used to build the
            // request.
            for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
                if (!param.getKey().startsWith("_queryFilter") && !param.getKey().equals("_action")) {
                    request.setAdditionalParameter(param.getKey(), param.getValue()[0]);
                }
            }
            return request;
        }

        private static Object content(ResourceResponse response) {
            JsonValue content = response.getContent();
            // The response's id and revision are added into map content as _id and _rev unless the
            // content already has them; other content is returned unchanged.
            if (content.isMap()) {
                if (response.getId() != null && !content.isDefined("_id")) {
                    content.put("_id", response.getId());
                }
                if (response.getRevision() != null && !content.isDefined("_rev")) {
                    content.put("_rev", response.getRevision());
                }
            }
            return content.getObject();
        }

        private static JsonValue body(HttpServletRequest req) throws IOException {
            // The whole body is decoded as UTF-8 whatever charset the request declares.
            String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A blank body becomes an empty object, so later lookups such as authId or callbacks
            // see an undefined value instead of failing.
            if (text.isBlank()) {
                return new JsonValue(new LinkedHashMap<String, Object>());
            }
            try {
                return new JsonValue(MAPPER.readValue(text, Object.class));
            } catch (IOException e) {
                // Rethrown as IllegalArgumentException so that service answers 400.
                throw new IllegalArgumentException("The request body is not JSON");
            }
        }

        private void authenticate(HttpServletRequest req, HttpServletResponse resp, JsonValue body, Realm realm)
                throws IOException, RestAuthException {
            AuthTrees authTrees = injector.getInstance(AuthTrees.class);
            AuthIdHelper authIdHelper = injector.getInstance(AuthIdHelper.class);
            AuthIndexType indexType = AuthIndexType.fromString(req.getParameter("authIndexType"));
            String indexValue = req.getParameter("authIndexValue");
            // The authId is null on the first step of an authentication.
            String authId = body.get("authId").asString();
            boolean resumed = false;
            String suspendedId = req.getParameter("suspendedId");
            // Resuming a suspended session swaps in its stored authId. The entry is deleted
            // straight away, so a suspendedId works only once, and an unknown one is answered with
            // 400.
            if (suspendedId != null) {
                SuspendedAuthSessionStore store = injector.getInstance(SuspendedAuthSessionStore.class);
                SuspendedAuthSession suspended = store.get(suspendedId)
                        .orElseThrow(() -> new RestAuthException(HttpServletResponse.SC_BAD_REQUEST,
                                "Invalid or expired suspendedId"));
                store.delete(suspendedId);
                authId = suspended.getAuthId();
                resumed = true;
            }
            // The realm's configured login tree is used whenever the request names no service.
            String loginTree = injector.getInstance(ConsoleConfigHandler.class)
                    .getConfig(realm.asPath(), AuthServiceConfig.Builder.class).getLoginTree();
            // The tree is taken from authIndexValue only for a SERVICE index type that has a
            // value. For example, authIndexType=service&authIndexValue=Example runs tree
            // "Example"; any other type runs the login tree.
            String treeName = indexType == AuthIndexType.SERVICE && indexValue != null ? indexValue : loginTree;
            // NONE is rewritten to SERVICE with the login tree, so the login configuration names
            // the tree that actually runs.
            if (indexType == AuthIndexType.NONE) {
                indexType = AuthIndexType.SERVICE;
                indexValue = loginTree;
            }
            // The existing session token is passed on only when it validates. ForceAuth and
            // noSession are true only for the text "true" in any case; absent means false.
            LoginConfiguration loginConfiguration = new LoginConfiguration()
                    .httpRequest(req)
                    .httpResponse(resp)
                    .request(httpRequest(req, body))
                    .realm(realm)
                    .indexType(indexType)
                    .indexValue(indexValue)
                    .ssoTokenId(callerToken(req).isPresent() ? tokenId(req) : null)
                    .forceAuth(Boolean.parseBoolean(req.getParameter("ForceAuth")))
                    .noSession(Boolean.parseBoolean(req.getParameter("noSession")));
            // getSessionId checks the authId's signature, expiry and realm, so a forged, expired
            // or other-realm authId stops here with 400 or 401.
            if (authId != null) {
                loginConfiguration.sessionId(authIdHelper.getSessionId(authId, realm));
            }
            // An unknown tree name is answered with 400.
            AuthTrees.Tree tree = authTrees.getTree(realm, treeName)
                    .orElseThrow(() -> new RestAuthException(HttpServletResponse.SC_BAD_REQUEST,
                            "No configuration found"));
            // Composite advices are built only for the COMPOSITE index type, from its index value.
            CompositeAdvices advices = indexType == AuthIndexType.COMPOSITE
                    ? new CompositeAdvices(indexValue, injector.getInstance(TransactionService.class)) : null;
            Response response;
            try {
                response = authTrees.invokeTree(loginConfiguration, realm, tree, callbacks(body), authId, advices,
                        resumed);
            } catch (RestAuthResponseException e) {
                // A response exception already carries its status and JSON body, so it is written
                // directly and not through writeAuthError.
                write(resp, e.getStatusCode(), e.getJsonResponse().getObject());
                return;
            }
            // Headers are copied with addHeader so that multiple values survive; a copied
            // Content-Type is then replaced by write's setContentType.
            for (Header header : response.getHeaders()) {
                for (String value : header.getValues()) {
                    resp.addHeader(header.getName(), value);
                }
            }
            Object entity = response.getEntity();
            // JsonValue entities are unwrapped to plain objects before serialization; any other
            // entity is handed to Jackson as it is.
            write(resp, response.getStatus().getCode(), entity instanceof JsonValue
                    ? ((JsonValue) entity).getObject() : entity);
        }

        private static Request httpRequest(HttpServletRequest req, JsonValue body) {
            // The framework request gets the full URL with its query string, the parsed body and
            // every value of every header; a URL that URI.create rejects becomes a 400.
            Request request = new Request().setMethod(req.getMethod())
                    .setUri(URI.create(req.getRequestURL() + (req.getQueryString() == null ? ""
                            : "?" + req.getQueryString())))
                    .setEntity(body.getObject());
            for (String name : Collections.list(req.getHeaderNames())) {
                for (String value : Collections.list(req.getHeaders(name))) {
                    request.addHeader(name, value);
                }
            }
            return request;
        }

        /** Reads the body's callbacks back into callback objects, in the order the client received them. */
        private static List<Callback> callbacks(JsonValue body) {
            List<Callback> callbacks = new ArrayList<>();
            for (JsonValue json : body.get("callbacks")) {
                // The prompt comes from the output entry named "prompt", and the answer from the
                // value of the first input entry.
                String prompt = output(json, "prompt").asString();
                JsonValue input = json.get("input").get(0).get("value");
                switch (json.get("type").asString()) {
                case "NameCallback":
                    NameCallback name = new NameCallback(prompt);
                    name.setName(input.asString());
                    callbacks.add(name);
                    break;
                case "PasswordCallback":
                    PasswordCallback password = new PasswordCallback(prompt, false);
                    // A JSON null answer leaves the password null rather than empty; echo is off.
                    password.setPassword(input.isNull() ? null : input.asString().toCharArray());
                    callbacks.add(password);
                    break;
                case "TextOutputCallback":
                    callbacks.add(new TextOutputCallback(Integer.parseInt(output(json, "messageType").asString()),
                            output(json, "message").asString()));
                    break;
                case "ChoiceCallback":
                    ChoiceCallback choice = new ChoiceCallback(prompt,
                            output(json, "choices").asList(String.class).toArray(new String[0]),
                            output(json, "defaultChoice").asInteger(), false);
                    // String.valueOf accepts either a JSON number or a string, so an answer of 1
                    // or "1" both select index 1; non-numeric text gives 400.
                    choice.setSelectedIndex(Integer.parseInt(String.valueOf(input.getObject())));
                    callbacks.add(choice);
                    break;
                case "ConfirmationCallback":
                    ConfirmationCallback confirmation = new ConfirmationCallback(prompt,
                            output(json, "messageType").asInteger(),
                            output(json, "options").asList(String.class).toArray(new String[0]),
                            output(json, "defaultOption").asInteger());
                    confirmation.setSelectedIndex(Integer.parseInt(String.valueOf(input.getObject())));
                    callbacks.add(confirmation);
                    break;
                default:
                    // An unknown callback type rejects the whole body with 400, because the
                    // callback list must match the tree's callbacks in count and order.
                    throw new IllegalArgumentException("Unknown callback type: " + json.get("type").asString());
                }
            }
            return callbacks;
        }

        private static JsonValue output(JsonValue callback, String name) {
            // The outputs are searched in order and the first matching name wins; a missing name
            // yields a null-valued JsonValue, so asString gives null.
            for (JsonValue output : callback.get("output")) {
                if (name.equals(output.get("name").asString())) {
                    return output.get("value");
                }
            }
            return new JsonValue(null);
        }

        private static void writeAuthError(HttpServletResponse resp, RestAuthException e) throws IOException {
            // The reason text follows the status code, and a failure URL, when present, is added
            // under detail.failureUrl.
            Map<String, Object> error = error(e.getStatusCode(), reason(e.getStatusCode()), e.getMessage());
            if (e.getFailureUrl() != null) {
                error.put("detail", Map.of("failureUrl", e.getFailureUrl()));
            }
            write(resp, e.getStatusCode(), error);
        }

        private static String reason(int code) {
            try {
                // The standard reason phrase is borrowed from a ResourceException built for the
                // same code; if building it throws, the text "Error" is used.
                return ResourceException.newResourceException(code, null).getReason();
            } catch (RuntimeException e) {
                return "Error";
            }
        }

        private static Map<String, Object> error(int code, String reason, String message) {
            // A LinkedHashMap keeps code, reason and message in that order in the JSON and stays
            // mutable, so detail can be added afterwards.
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", code);
            error.put("reason", reason);
            error.put("message", message);
            return error;
        }

        private static void write(HttpServletResponse resp, int status, Object entity) throws IOException {
            // Status and content type are set before anything is written; a null entity leaves the
            // body empty.
            resp.setStatus(status);
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            if (entity != null) {
                MAPPER.writeValue(resp.getOutputStream(), entity);
            }
        }
    }
}
