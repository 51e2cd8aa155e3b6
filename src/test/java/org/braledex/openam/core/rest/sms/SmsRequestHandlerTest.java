package org.braledex.openam.core.rest.sms;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionConstants;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.LocaleContext;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.stubs.StandInsModule;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The tree node, page node and STS endpoints, then the base classes' rules, through the realm-config
 * SmsRequestHandler of the injector.
 */
class SmsRequestHandlerTest {
    /**
     * Prefix for node paths: a node type name follows, then optionally a slash and an instance id,
     * as in NODES + "ChoiceCollectorNode/c1".
     */
    static final String NODES = "authentication/authenticationtrees/nodes/";
    /**
     * Built once in setUp and reused by every test; nothing here clears stored configs between
     * tests.
     */
    static Injector injector;
    static SmsRequestHandler handler;

    @BeforeAll
    static void setUp() {
        injector = Guice.createInjector(new StandInsModule(), new SmsGuiceModule());
        // ORGANIZATION picks the realm-level schema, so what a request reaches depends on the
        // realm in its context, as the administrator test shows.
        handler = injector.getInstance(SmsRequestHandlerFactory.class)
                .create(SchemaType.ORGANIZATION, injector.getInstance(SmsSingletonProviderFactory.class));
    }

    /**
     * Wraps innermost first: root, the admin SSO token, the root realm, then an English locale;
     * contexts from session() carry no locale.
     */
    static Context context() {
        return new LocaleContext(new RealmContext(new SSOTokenContext(new RootContext(),
                SSOTokenManager.getInstance().getAdminToken()), Realms.root()), Locale.ENGLISH);
    }

    /**
     * Returns the error code of a Login tree read under the given context; if the read succeeds,
     * assertThrows fails the test instead.
     */
    static int refusal(Context context) {
        return assertThrows(ResourceException.class, () -> handler.handleRead(context,
                Requests.newReadRequest("authentication/authenticationtrees/trees/Login")).getOrThrow()).getCode();
    }

    /**
     * Creates a session for user in userRealm, with the user's universal id as client id, but puts
     * it in a RealmContext for realm, so home realm and requested realm can differ, as in
     * session("alphaadmin", "/alpha", "/").
     */
    static Context session(String user, String userRealm, String realm) throws Exception {
        SessionBuilder builder = injector.getInstance(SessionService.class)
                .getSessionBuilder(SessionConstants.CTS_SESSION_CATEGORY, Realms.of(userRealm).asDN());
        builder.setClientID(new IdentityUtils().getUniversalId(user, IdType.USER, userRealm));
        return new RealmContext(new SSOTokenContext(new RootContext(),
                SSOTokenManager.getInstance().getToken(builder.build())), Realms.of(realm));
    }

    /**
     * Unlike read below, which takes getContent, an action's result comes from getJsonContent; a
     * failed request throws its ResourceException to the caller.
     */
    static JsonValue action(String path, String action, Object content) throws ResourceException {
        return handler.handleAction(context(), Requests.newActionRequest(path, action).setContent(json(content)))
                .getOrThrow().getJsonContent();
    }

    static JsonValue read(String path) throws ResourceException {
        return handler.handleRead(context(), Requests.newReadRequest(path)).getOrThrow().getContent();
    }

    /**
     * Keeps the order of _outcomes, so choices Red and Green give [Red, Green].
     */
    static List<Object> outcomes(JsonValue node) {
        List<Object> ids = new ArrayList<>();
        node.get("_outcomes").forEach(outcome -> ids.add(outcome.get("id").getObject()));
        return ids;
    }

    /**
     * Opens the realm "/" organization config of the service named after the node type, so tests
     * can read and write stored attributes without the handler.
     */
    static ServiceConfig realmConfig(String service) throws Exception {
        return new ServiceConfigManager(service, SSOTokenManager.getInstance().getAdminToken())
                .getOrganizationConfig("/", null);
    }

    @Test
    void treeNodeConfigs() throws Exception {
        String path = NODES + "ChoiceCollectorNode";
        JsonValue config = json(object(field("choices", array("Red", "Green")), field("defaultChoice", "Red"),
                field("prompt", "Colour?")));
        // Create with client id c1; the response already carries outcomes derived from the
        // choices.
        ResourceResponse put = handler.handleCreate(context(), Requests.newCreateRequest(path, "c1", config))
                .getOrThrow();
        assertEquals(List.of("Red", "Green"), outcomes(put.getContent()));
        // Without an id the handler picks one; the test only needs it to appear in the query
        // below.
        String posted = handler.handleCreate(context(), Requests.newCreateRequest(path, config)).getOrThrow().getId();
        config.put("choices", array("Red", "Green", "Blue"));
        // Adding Blue must change the outcomes read back, so outcomes follow the stored choices,
        // not the first create.
        handler.handleUpdate(context(), Requests.newUpdateRequest(path + "/c1", config)).getOrThrow();
        assertEquals(List.of("Red", "Green", "Blue"), outcomes(read(path + "/c1")));
        List<String> found = new ArrayList<>();
        handler.handleQuery(context(), Requests.newQueryRequest(path), r -> found.add(r.getId())).getOrThrow();
        // containsAll rather than equality, since other tests leave their own ids in the shared
        // store.
        assertTrue(found.containsAll(List.of("c1", posted)));
        handler.handleDelete(context(), Requests.newDeleteRequest(path + "/c1")).getOrThrow();
        assertEquals(404, assertThrows(ResourceException.class, () -> read(path + "/c1")).getCode());

        // getType gives the type name as _id, tags as a list and help as a string; MessageNode has
        // no help, so that key is not defined at all.
        JsonValue type = action(NODES + "UsernameCollectorNode", "getType", object());
        assertEquals("UsernameCollectorNode", type.get("_id").asString());
        assertTrue(type.get("tags").isList() && type.get("help").getObject() instanceof String);
        assertFalse(action(NODES + "MessageNode", "getType", object()).isDefined("help"));
        // listOutcomes works on the posted content: three choices A, B, C give three outcomes.
        assertEquals(3, action(path, "listOutcomes", object(field("choices", array("A", "B", "C")))).size());
        JsonValue schema = action(path, "schema", object());
        // Required fields sit in the schema's top-level required array; the prompt property has no
        // required key, unlike the STS schemas in baseRules.
        assertTrue(schema.get("required").asList().contains("prompt"));
        assertFalse(schema.get("properties").get("prompt").isDefined("required"));
        assertEquals(List.of("Yes", "No"), action(path, "template", object()).get("choices").asList());
    }

    @Test
    void pageNodes() throws Exception {
        // The fixed _id lets the page returned by create be compared with the child field for
        // field.
        Map<String, Object> child = object(field("_id", "5b6c7d8e-0000-4000-8000-000000000001"),
                field("nodeType", "UsernameCollectorNode"), field("displayName", "User Name"));
        JsonValue page = handler.handleCreate(context(), Requests.newCreateRequest(NODES + "PageNode", "p1",
                json(object(field("nodes", array(child)))))).getOrThrow().getContent();
        assertEquals(child, page.get("nodes").get(0).getObject());
        assertEquals(List.of(), action(NODES + "PageNode", "template", object()).get("nodes").asList());
        assertEquals("Page Node", action(NODES + "PageNode", "schema", object()).get("title").asString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"services/rest-sts", "services/soap-sts"})
    void stsProviders(String path) throws Exception {
        // path.substring(9) drops "services/" (nine characters), so services/rest-sts expects _id
        // rest-sts.
        assertTrue(action(path, "schema", object()).get("properties").size() > 0);
        assertTrue(action(path, "template", object()).size() > 0);
        assertEquals(path.substring(9), action(path, "getType", object()).get("_id").asString());
    }

    @Test
    void onlyAnAdministratorOfTheRealmIsServed() throws Exception {
        // No SSO token gives 401; a session that does not administer the requested realm gives
        // 403, as for demo in root and alphaadmin of /alpha asking about root; alphaadmin asking
        // about /alpha is served.
        assertEquals(401, refusal(new RealmContext(new RootContext(), Realms.root())));
        assertEquals(403, refusal(session("demo", "/", "/")));
        assertEquals(403, refusal(session("alphaadmin", "/alpha", "/")));
        assertEquals("Login", handler.handleRead(session("alphaadmin", "/alpha", "/alpha"),
                Requests.newReadRequest("authentication/authenticationtrees/trees/Login")).getOrThrow().getId());
    }

    @Test
    void harmlessMistakes() {
        // An unknown instance and an unknown node type both give 404; a non-numeric
        // authLevelIncrement gives 400.
        assertEquals(404, assertThrows(ResourceException.class, () -> read(NODES + "MessageNode/nope")).getCode());
        assertEquals(404, assertThrows(ResourceException.class, () -> read(NODES + "NoSuchNode/x")).getCode());
        assertEquals(400, assertThrows(ResourceException.class, () -> handler.handleCreate(context(),
                Requests.newCreateRequest(NODES + "ModifyAuthLevelNode", "bad",
                        json(object(field("authLevelIncrement", "ten"))))).getOrThrow()).getCode());
    }

    @Test
    void baseRules() throws Exception {
        // A client-sent _outcomes array, here one Stale entry, must not reach storage.
        handler.handleCreate(context(), Requests.newCreateRequest(NODES + "ChoiceCollectorNode", "r1",
                json(object(field("choices", array("One")), field("defaultChoice", "One"), field("prompt", "?"),
                        field("_outcomes", array(object(field("id", "Stale")))))))).getOrThrow();
        ServiceConfig stored = realmConfig("ChoiceCollectorNode").getSubConfig("r1");
        assertFalse(stored.getAttributesWithoutDefaults().containsKey("_outcomes"));
        // Stored attributes are sets of strings; changing choices to Two behind the handler must
        // show in the next read, so outcomes are derived at read time.
        stored.setAttributes(Map.of("choices", Set.of("Two"), "defaultChoice", Set.of("Two"), "prompt", Set.of("?")));
        assertEquals(List.of("Two"), outcomes(read(NODES + "ChoiceCollectorNode/r1")));

        // The nodes attribute holds each child as a raw JSON string; the handler must return it as
        // an object and write it back unchanged.
        String child = "{\"_id\":\"5b6c7d8e-0000-4000-8000-000000000002\",\"nodeType\":\"PasswordCollectorNode\","
                + "\"displayName\":\"Password\"}";
        realmConfig("PageNode").addSubConfig("p2", null, 0, Map.of("nodes", Set.of(child)));
        JsonValue page = read(NODES + "PageNode/p2");
        assertEquals("Password", page.get("nodes").get(0).get("displayName").asString());
        handler.handleUpdate(context(), Requests.newUpdateRequest(NODES + "PageNode/p2", page)).getOrThrow();
        String back = realmConfig("PageNode").getSubConfig("p2").getAttributes().get("nodes").iterator().next();
        // Comparing parsed JSON rather than strings ignores key order and spacing.
        assertEquals(json(Json.readJson(child)), json(Json.readJson(back)));

        // STS schemas mark required per property with a boolean: true for deploymentUrlElement,
        // false for issuerName.
        JsonValue sts = action("services/rest-sts", "schema", object()).get("properties");
        assertEquals(true, sts.get("deploymentConfig").get("properties").get("deploymentUrlElement").get("required")
                .getObject());
        assertEquals(false, sts.get("samlConfig").get("properties").get("issuerName").get("required").getObject());
    }
}
