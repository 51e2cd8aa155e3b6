package org.braledex.openam.core.rest.sms;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.SchemaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.LocaleContext;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.stubs.StandInsModule;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent endpoints through the realm-config SmsRequestHandler that the injector builds. */
class SmsAgentsResourceTest {

    /**
     * These are collection paths under the realm-config handler; single agents are addressed by
     * appending "/" and the id.
     */
    static final String OAUTH2 = "agents/OAuth2Client";
    static final String WEB = "agents/WebAgent";
    /**
     * Besides this class, SmsAgentsRulesTest uses the injector to build its group provider, so
     * setUp must have run first.
     */
    static Injector injector;
    static SmsRequestHandler handler;

    @BeforeAll
    static void setUp() {
        injector = Guice.createInjector(new StandInsModule(), new SmsGuiceModule());
        handler = injector.getInstance(SmsRequestHandlerFactory.class)
                .create(SchemaType.ORGANIZATION, injector.getInstance(SmsSingletonProviderFactory.class));
    }

    static Context context(String realm) {
        // The contexts are stacked from the inside out: root, then the admin SSO token, then the
        // realm, with the locale outermost.
        return new LocaleContext(new RealmContext(new SSOTokenContext(new RootContext(),
                SSOTokenManager.getInstance().getAdminToken()), Realms.of(realm)), Locale.ENGLISH);
    }

    /**
     * Create, read, update and action all run in the root realm; only query takes the realm as a
     * parameter.
     */
    static JsonValue create(String path, String id, JsonValue content) throws ResourceException {
        return handler.handleCreate(context("/"), Requests.newCreateRequest(path, id, content)).getOrThrow()
                .getContent();
    }

    static JsonValue read(String path) throws ResourceException {
        return handler.handleRead(context("/"), Requests.newReadRequest(path)).getOrThrow().getContent();
    }

    static JsonValue update(String path, JsonValue content) throws ResourceException {
        return handler.handleUpdate(context("/"), Requests.newUpdateRequest(path, content)).getOrThrow()
                .getContent();
    }

    static JsonValue action(String path, String action) throws ResourceException {
        // Actions answer an ActionResponse, so the body comes from getJsonContent rather than
        // getContent.
        return handler.handleAction(context("/"), Requests.newActionRequest(path, action)).getOrThrow()
                .getJsonContent();
    }

    static List<String> query(String realm, String path, String filter) throws ResourceException {
        List<String> ids = new ArrayList<>();
        QueryRequest request = Requests.newQueryRequest(path).setQueryFilter(QueryFilters.parse(filter));
        // Ids are collected in the order the handler reports them; getOrThrow makes a failed query
        // throw after the callback calls.
        handler.handleQuery(context(realm), request, r -> ids.add(r.getId())).getOrThrow();
        return ids;
    }

    /**
     * Builds an OAuth2 client payload with plain, unwrapped values, which shows that create
     * accepts attributes without the inherited wrapper.
     */
    static JsonValue client(String clientType, String signingAlg, String encryptionAlg) {
        return json(object(
                field("coreOAuth2ClientConfig", object(field("clientType", clientType),
                        field("userpassword", "s3cret"))),
                field("signEncOAuth2ClientConfig", object(field("idTokenSignedResponseAlg", signingAlg),
                        field("idTokenEncryptionAlgorithm", encryptionAlg)))));
    }

    @Test
    void createFillsDefaultsAndCallerValuesWin() throws Exception {
        // scopes is sent already wrapped with inherited false, while clientType and the signing
        // algorithm are not sent at all.
        JsonValue agent = create(OAUTH2, "h7-create", json(object(field("coreOAuth2ClientConfig",
                object(field("scopes", object(field("inherited", false), field("value", array("email")))))))));

        // No group: every stored attribute is the agent's own.
        assertEquals(array("email"), agent.get("coreOAuth2ClientConfig").get("scopes").get("value").getObject());
        assertFalse(agent.get("coreOAuth2ClientConfig").get("scopes").get("inherited").asBoolean());
        // These values were never sent, so they show that create fills in defaults: clientType
        // becomes Confidential and the ID token signing algorithm becomes RS256.
        assertEquals("Confidential", agent.get("coreOAuth2ClientConfig").get("clientType").get("value").asString());
        assertEquals("RS256",
                agent.get("signEncOAuth2ClientConfig").get("idTokenSignedResponseAlg").get("value").asString());
        assertEquals("OAuth2Client", agent.get("_type").get("_id").asString());
        // A read returns exactly what the create answered, including the added _type.
        assertEquals(agent, read(OAUTH2 + "/h7-create"));
    }

    @Test
    void createIntegrationAgentWithUrls() throws Exception {
        JsonValue agent = create(WEB, "h7-web", json(object(field("serverUrl", "http://am.example.org:8080/openam"),
                field("agentUrl", "https://app.example.org:8443"),
                field("globalWebAgentConfig", object(field("userpassword", "s3cret"))))));

        JsonValue global = agent.get("globalWebAgentConfig");
        assertEquals("https://app.example.org:8443/UpdateAgentCacheServlet?shortcircuit=false",
                global.get("agentNotificationUrl").get("value").asString());
        // cdssoRootUrl cannot be inherited, so it is not wrapped.
        assertEquals(array("agentRootURL=https://app.example.org:8443/"), global.get("cdssoRootUrl").getObject());
        assertEquals(array("http://am.example.org:8080/openam/UI/Login"),
                agent.get("amServicesWebAgent").get("amLoginUrl").get("value").getObject());
        // serverUrl is only an input for those defaults and is not stored as an attribute.
        assertFalse(agent.isDefined("serverUrl"));

        // Without URLs the URL-based defaults are left out.
        JsonValue plain = create(WEB, "h7-web-plain", json(object()));
        assertNull(plain.get("globalWebAgentConfig").get("agentNotificationUrl").getObject());
        assertEquals("Active", plain.get("globalWebAgentConfig").get("status").get("value").asString());
    }

    @Test
    void readStampsInheritanceAgainstGroupAndNullAttributes() throws Exception {
        // The group oauthGroup supplies scopes, so scopes is left out of this create.
        create(OAUTH2, "h7-grouped", json(object(field("coreOAuth2ClientConfig",
                object(field("agentgroup", "oauthGroup"))))));
        // Omitting scopes in an update hands it back to the group.
        update(OAUTH2 + "/h7-grouped", json(object(field("coreOAuth2ClientConfig",
                object(field("agentgroup", "oauthGroup"), field("clientType", "Confidential"))))));

        JsonValue core = read(OAUTH2 + "/h7-grouped").get("coreOAuth2ClientConfig");
        assertTrue(core.get("scopes").get("inherited").asBoolean());
        assertEquals(array("openid", "profile"), core.get("scopes").get("value").getObject());
        assertFalse(core.get("clientType").get("inherited").asBoolean());
        // agentgroup itself comes back as a plain string, not as a wrapper.
        assertEquals("oauthGroup", core.get("agentgroup").asString());

        // No group: a single attribute sent as null reads back as own, without a value.
        create(OAUTH2, "h7-nulled", json(object()));
        // The update sends a single attribute as null; the answer and the later read agree that it
        // is owned and has no value.
        JsonValue nulled = update(OAUTH2 + "/h7-nulled", json(object(field("signEncOAuth2ClientConfig",
                object(field("userinfoSignedResponseAlg", null))))));
        JsonValue alg = nulled.get("signEncOAuth2ClientConfig").get("userinfoSignedResponseAlg");
        assertFalse(alg.get("inherited").asBoolean());
        assertFalse(alg.isDefined("value"));
        assertEquals(nulled, read(OAUTH2 + "/h7-nulled"));
    }

    @Test
    void updateKeepsPasswordAndTypeAndPrefixesDeviceUrls() throws Exception {
        create(WEB, "h7-web-upd", json(object(field("serverUrl", "http://am.example.org:8080/openam"),
                field("agentUrl", "http://app.example.org:80"),
                field("globalWebAgentConfig", object(field("userpassword", "s3cret"))))));

        JsonValue updated = update(WEB + "/h7-web-upd", json(object(field("globalWebAgentConfig", object(
                field("status", object(field("inherited", false), field("value", "Inactive"))),
                field("cdssoRootUrl", array("http://other.example.org:80")))))));

        assertEquals("Inactive", updated.get("globalWebAgentConfig").get("status").get("value").asString());
        assertEquals(array("agentRootURL=http://other.example.org:80/"),
                updated.get("globalWebAgentConfig").get("cdssoRootUrl").getObject());
        // Omitted attributes are gone; the password and AgentType stay, so the agent is still a WebAgent.
        assertFalse(updated.get("amServicesWebAgent").isDefined("amLoginUrl"));
        // The identity store is read directly, since the REST answer is not used to prove that the
        // password is still stored.
        AMIdentity identity = new AMIdentity(null, "h7-web-upd", IdType.AGENTONLY, "/");
        assertEquals(Set.of("s3cret"), identity.getAttribute("userpassword"));
        assertEquals(Set.of("WebAgent"), identity.getAttribute("AgentType"));
    }

    @Test
    void deleteQueryAndActions() throws Exception {
        create(OAUTH2, "h7-query-a", client("Public", "RS256", "RSA-OAEP"));
        create(OAUTH2, "h7-query-b", client("Confidential", "HS256", "A128KW"));
        create(WEB, "h7-query-web", json(object()));

        // The OAuth2 collection lists only OAuth2 clients, so the web agent made in the same test
        // is left out.
        List<String> all = query("/", OAUTH2, "true");
        assertTrue(all.containsAll(List.of("h7-query-a", "h7-query-b")));
        assertFalse(all.contains("h7-query-web"));
        // The filter compares the nested clientType through its JSON pointer against a plain
        // value, not against a wrapper, and only h7-query-b is Confidential.
        assertEquals(List.of("h7-query-b"),
                query("/", OAUTH2, "_id sw \"h7-query\" and /coreOAuth2ClientConfig/clientType eq \"Confidential\""));
        // The agents were created in the root realm, so the same prefix matches nothing in /alpha.
        assertEquals(List.of(), query("/alpha", OAUTH2, "_id sw \"h7-query\""));

        ResourceResponse deleted = handler.handleDelete(context("/"),
                Requests.newDeleteRequest(OAUTH2 + "/h7-query-a")).getOrThrow();
        assertEquals("h7-query-a", deleted.getId());
        assertEquals(404, assertThrows(ResourceException.class, () -> read(OAUTH2 + "/h7-query-a")).getCode());

        JsonValue template = action(WEB, "template");
        assertEquals(array("http://127.0.0.1:" + System.getProperty("http.port", "8080") + "/openam/UI/Login"),
                template.get("amServicesWebAgent").get("amLoginUrl").getObject());
        JsonValue schema = action(OAUTH2, "schema");
        JsonValue clientType = schema.get("properties").get("coreOAuth2ClientConfig").get("properties")
                .get("clientType");
        // The schema describes clientType as an object with a boolean inherited property, which
        // matches the wrapper that reads return.
        assertEquals("object", clientType.get("type").asString());
        assertEquals("boolean", clientType.get("properties").get("inherited").get("type").asString());
        assertEquals("OAuth2Client", action(OAUTH2, "getType").get("_id").asString());
    }

    @Test
    void harmlessMistakes() {
        // A create without an id is refused with 400.
        assertEquals(400, assertThrows(ResourceException.class, () -> create(OAUTH2, null, json(object()))).getCode());
        assertEquals(400, assertThrows(ResourceException.class, () -> create(OAUTH2, "h7-bad-group",
                json(object(field("coreOAuth2ClientConfig", object(field("agentgroup", "noSuchGroup"))))))).getCode());
        // A Public client may not sign ID tokens with HS256; the message names the ID Token
        // Signing Algorithm field.
        ResourceException hmac = assertThrows(ResourceException.class,
                () -> create(OAUTH2, "h7-bad-hmac", client("Public", "HS256", "RSA-OAEP")));
        assertEquals(400, hmac.getCode());
        assertTrue(hmac.getMessage().contains("ID Token Signing Algorithm"), hmac.getMessage());
        assertEquals(400, assertThrows(ResourceException.class,
                () -> create(OAUTH2, "h7-bad-alg", client("Confidential", "XX999", "RSA-OAEP"))).getCode());
        // serverUrl without agentUrl is refused, since the URL-based defaults need both.
        assertEquals(400, assertThrows(ResourceException.class, () -> create(WEB, "h7-no-agent-url",
                json(object(field("serverUrl", "http://am.example.org:8080/openam"))))).getCode());
        // h7-create is an OAuth2 client, so reading it under the WebAgent path answers 404 whether
        // or not it exists yet.
        assertEquals(404, assertThrows(ResourceException.class, () -> read(WEB + "/h7-create")).getCode());
    }
}
