/*
 * Runs one live server for all tests and drives its authenticate endpoint over real HTTP, one tree
 * step at a time. step posts a body and returns the JSON with the HTTP status folded in. answer
 * builds the next body from a step by filling its name and password callbacks. finish repeats
 * answer and step while callbacks remain, and login is a first step followed by finish. Results
 * are then checked through the server's injector: sessions, the authId helper and the transaction
 * service. The server is shared, so each test that changes the realm's authentication settings or
 * a system property restores it in a finally block.
 */
package org.braledex.openam.core.rest.authn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonValue.*;
import static org.junit.jupiter.api.Assertions.*;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.ServiceConfigManager;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import org.braledex.http.protocol.Request;
import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.TreeHook;
import org.braledex.openam.auth.trees.engine.TreeState;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.trees.AuthTrees;
import org.braledex.openam.example.Main;
import org.braledex.openam.session.Session;
import org.braledex.openam.transactions.core.TransactionService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Authentication through the start's authenticate route over HTTP, then the rules it rests on. */
class AuthTreesTest {
    /**
     * Receives the id of each session that Hook.accept runs for; the last test expects exactly one
     * entry, the restricted session's id.
     */
    static final List<String> HOOKED = new CopyOnWriteArrayList<>();
    static final String PW = "Ch4ng3it!";
    /**
     * Query parameters that select the SuspendLogin service tree; suspendAndResume passes them on
     * every step, including the resumed ones.
     */
    static final String SUSPEND = "authIndexType=service&authIndexValue=SuspendLogin";
    static Main main;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick free ports, so the real HTTP port is always read back
        // through main.getHttpPort().
        System.setProperty("http.port", "0");
        System.setProperty("ldap.port", "0");
        main = Main.start();
    }

    @AfterAll
    static void stop() {
        main.stop();
    }

    /** POSTs the body to the realm's authenticate with the query parameters; answers the JSON plus _status. */
    static JsonValue step(String realm, String token, JsonValue body, String... query) throws Exception {
        // The root realm is addressed as /json/realms/root, and a sub-realm is appended after
        // /realms: "/alpha" gives .../json/realms/root/realms/alpha/authenticate?... With no query
        // parameters the URL ends in a bare "?".
        String url = "http://127.0.0.1:" + main.getHttpPort() + "/json/realms/root"
                + (realm.equals("/") ? "" : "/realms" + realm) + "/authenticate?" + String.join("&", query);
        var request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers
                .ofString(body == null ? "" : new String(Json.writeJson(body.getObject()), UTF_8)));
        if (token != null) {
            // An existing session travels only in this header, so a null token means the step runs
            // without a session.
            request.header("iPlanetDirectoryPro", token);
        }
        // Each call uses a new client with no cookie handling, so the authId in the body and this
        // header are the only state carried between steps.
        var response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The status is stored under _status in the response JSON itself, so status() and the
        // message can be checked together.
        return json(Json.readJson(response.body())).put("_status", response.statusCode());
    }

    /** The next step's body: the step's authId and callbacks, with the name and the password filled in. */
    static JsonValue answer(JsonValue step, String user, String pw) {
        // The callbacks are copied so the step passed in stays unchanged; sessions later answers
        // its first step a second time.
        JsonValue callbacks = step.get("callbacks").copy();
        for (JsonValue callback : callbacks) {
            String type = callback.get("type").asString();
            if (type.equals("NameCallback") || type.equals("PasswordCallback")) {
                // Only the first input of name and password callbacks is filled, and other
                // callback types go back as received. A null password sends an empty value, which
                // answers only the name step.
                callback.get("input").get(0).put("value", type.equals("NameCallback") ? user : pw);
            }
        }
        // The new body carries only authId and callbacks, so _status and any other response fields
        // are not sent back.
        return json(object(field("authId", step.get("authId").getObject()), field("callbacks", callbacks.getObject())));
    }

    static JsonValue finish(String realm, String token, JsonValue body, String user, String pw, String... query)
            throws Exception {
        // At most four answered rounds; the loop stops at the first response without callbacks,
        // whether it is a success or a failure, and that response is returned. If callbacks are
        // still present after four rounds, the body returned still has them.
        for (int i = 0; i < 4 && body.isDefined("callbacks"); i++) {
            body = step(realm, token, answer(body, user, pw), query);
        }
        return body;
    }

    static JsonValue login(String realm, String token, String user, String pw, String... query) throws Exception {
        return finish(realm, token, step(realm, token, null, query), user, pw, query);
    }

    static String token(JsonValue body) {
        return body.get("tokenId").asString();
    }

    static int status(JsonValue body) {
        return body.get("_status").asInteger();
    }

    static Session session(String id) throws Exception {
        // The session is looked up inside the running server; an ended session makes this throw
        // SessionException, which existingSessionAndRefusedUpgrades relies on.
        return main.getInjector().getInstance(SessionService.class).getSession(new SessionID(id));
    }

    static void setRootAuth(String name, String... values) throws Exception {
        var config = new ServiceConfigManager("iPlanetAMAuthService", SSOTokenManager.getInstance().getAdminToken())
                .getOrganizationConfig("/", null);
        // Only explicitly set attributes are read and written back, so defaults are not copied
        // into the realm. Calling with no values stores an empty set, which transactions uses to
        // clear the success URL.
        Map<String, Set<String>> attributes = config.getAttributesWithoutDefaults();
        attributes.put(name, Set.of(values));
        config.setAttributes(attributes);
    }

    @Test
    void firstStep() throws Exception {
        JsonValue body = step("/", null, null);
        // The first step of the default tree asks for the user name in an input named IDToken1 and
        // always comes with an authId.
        assertEquals("IDToken1", body.get("callbacks").get(0).get("input").get(0).get("name").asString());
        assertNotNull(body.get("authId").asString());
    }

    @Test
    void sessions() throws Exception {
        JsonValue first = step("/", null, null);
        Session s = session(token(finish("/", null, first, "demo", PW)));
        for (String key : List.of("Principal", "Organization", "AuthLevel", "Service", "Locale", "AMCtxId")) {
            assertNotNull(s.getProperty(key), key);
        }
        // The finished session takes its maximum session time from the realm's settings: 120
        // minutes.
        assertEquals(120, s.getMaxSessionTime(TimeUnit.MINUTES));
        // The login ended its authentication session: the first step's authId leads nowhere.
        assertEquals(401, status(step("/", null, answer(first, "demo", null))));
        // A second user logs in at the root realm, and its UserId property names that user.
        assertEquals("bob", session(token(login("/", null, "bob", "B0bSecret!"))).getProperty("UserId"));
        // With dynamic profile creation turned on, the session's UserProfile property reads
        // "Create". The finally block turns it off again for the other tests on the shared server.
        setRootAuth("iplanet-am-auth-dynamic-profile-creation", "true");
        try {
            assertEquals("Create", session(token(login("/", null, "demo", PW))).getProperty("UserProfile"));
        } finally {
            setRootAuth("iplanet-am-auth-dynamic-profile-creation", "false");
        }
    }

    @Test
    void wrongPasswordAndLockout() throws Exception {
        // A wrong password at the root realm gives a 401 with the message "Login failure".
        JsonValue failed = login("/", null, "bob", "x");
        assertEquals("401 Login failure", status(failed) + " " + failed.get("message").asString());
        // In /alpha each refusal counts down: the first attempt reports 2 more, the second 1 more,
        // the third the lockout. The fourth attempt, with another password, is still refused with
        // the lockout message.
        for (String[] pw : new String[][] {{"a", "2 more"}, {"b", "1 more"}, {"c", "lock"}, {"C4rolSecret!", "lock"}}) {
            JsonValue refused = login("/alpha", null, "carol", pw[0]);
            assertEquals(401, status(refused));
            assertTrue(refused.get("message").asString().contains(pw[1]), refused.toString());
        }
    }

    @Test
    void noSessionAndGoto() throws Exception {
        // With noSession=true the login still succeeds with 200, but no tokenId is returned.
        JsonValue none = login("/", null, "demo", PW, "noSession=true");
        assertEquals(200, status(none));
        assertFalse(none.isDefined("tokenId"));
        // A relative goto is returned unchanged as successUrl, while an absolute goto to another
        // host is ignored and the configured /openam/console is returned instead.
        assertEquals("/openam/app", login("/", null, "demo", PW, "goto=/openam/app").get("successUrl").asString());
        assertEquals("/openam/console", login("/", null, "demo", PW, "goto=http://evil.example.com/")
                .get("successUrl").asString());
        // On failure, gotoOnFail is returned under detail.failureUrl.
        assertEquals("/fail", login("/", null, "demo", "x", "gotoOnFail=/fail").get("detail").get("failureUrl")
                .asString());
    }

    @Test
    void suspendAndResume() throws Exception {
        JsonValue first = step("/", null, null, SUSPEND, "c=1");
        // The step after the name shows the resume link as the output value of its first callback.
        String text = step("/", null, answer(first, "demo", null), SUSPEND, "c=1").get("callbacks").get(0)
                .get("output").get(0).get("value").asString();
        // The link points at this server's own host and port under /XUI? and carries the extra c=1
        // parameter forward.
        assertTrue(text.contains("http://127.0.0.1:" + main.getHttpPort() + "/XUI?") && text.contains("c=1"), text);
        // The value after suspendedId= is cut out of the text; if the text lacks it, replaceAll
        // returns the whole text unchanged.
        String suspendedId = text.replaceAll("(?s).*suspendedId=([\\w-]+).*", "$1");
        // Resuming is a bodiless step that carries the suspendedId; finish then answers the
        // resumed tree with the SuspendLogin parameters on each step.
        JsonValue resumed = step("/", null, null, SUSPEND, "suspendedId=" + suspendedId);
        assertNotNull(token(finish("/", null, resumed, "demo", PW, SUSPEND)));
    }

    @Test
    void existingSessionAndRefusedUpgrades() throws Exception {
        String token = token(login("/", null, "demo", PW));
        // A bodiless step with a valid session returns that same session's token and does not
        // start a new login.
        assertEquals(token, token(step("/", token, null)));
        // ForceAuth runs the tree again on top of the session and issues a new token; the line
        // after it checks that the old session is gone.
        String upgraded = token(login("/", token, "demo", PW, "ForceAuth=true"));
        assertNotEquals(token, upgraded);
        assertThrows(SessionException.class, () -> session(token));
        // With the upgraded session, both a ForceAuth login as another user and a login in another
        // realm are refused with 401.
        assertEquals(401, status(login("/", upgraded, "bob", "B0bSecret!", "ForceAuth=true")));
        assertEquals(401, status(login("/alpha", upgraded, "alphaadmin", "Alph4Admin!")));
        // The start hands on only a valid session's id; a server hands on whatever id the request carries.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                // The proxy answers only the calls listed here; every other method of the request
                // returns null.
                case "getHeaderNames", "getLocales" -> Collections.emptyEnumeration();
                case "getParameterMap" -> Map.of();
                case "getServerPort" -> 80;
                default -> null;
            });
        AuthTrees trees = main.getInjector().getInstance(AuthTrees.class);
        // The configuration carries the token from the first login, which ended with the ForceAuth
        // upgrade.
        LoginConfiguration stale = new LoginConfiguration().httpRequest(request).request(new Request())
                .realm(Realms.root()).indexType(AuthIndexType.SERVICE).indexValue("Login").ssoTokenId(token);
        // Even with that ended session's id, invoking the Login tree directly still returns 200.
        assertEquals(200, trees.invokeTree(stale, Realms.root(), trees.getTree(Realms.root(), "Login").get(),
                List.of(), null).getStatus().getCode());
    }

    @Test
    void transactions() throws Exception {
        String demo = token(login("/", null, "demo", PW));
        String bob = token(login("/", null, "bob", "B0bSecret!"));
        String composite = "authIndexType=composite_advice";
        // The realm's success URL is cleared so the success URL comes from the transaction. It is
        // set back right after the login.
        setRootAuth("iplanet-am-auth-login-success-url");
        JsonValue body = login("/", demo, "demo", PW, composite, "authIndexValue=txn-1");
        setRootAuth("iplanet-am-auth-login-success-url", "/openam/console");
        // The composite advice login keeps the existing session, whose token comes back unchanged,
        // and sends the user to the transaction's resource.
        assertEquals(demo + " http://127.0.0.1:8080/protected/payment-1", token(body) + " "
                + body.get("successUrl").asString());
        // The second user's session starts a step for txn-2 without answering it, and that
        // transaction ends up DENIED while txn-1 is APPROVED.
        step("/", bob, null, composite, "authIndexValue=txn-2");
        var txns = main.getInjector().getInstance(TransactionService.class);
        assertEquals("APPROVED DENIED", txns.get("txn-1").getState() + " " + txns.get("txn-2").getState());
        // With this property set, a composite advice step without a session returns 401; the
        // finally block clears the property for the other tests.
        System.setProperty("org.braledex.openam.auth.transactionauth.returnErrorOnAuthFailure", "true");
        try {
            assertEquals(401, status(step("/", null, null, composite, "authIndexValue=txn-3")));
        } finally {
            System.clearProperty("org.braledex.openam.auth.transactionauth.returnErrorOnAuthFailure");
        }
    }

    @Test
    void mistakesAndLevelRewrite() throws Exception {
        JsonValue unknown = step("/", null, null, "authIndexType=service", "authIndexValue=NoSuchTree");
        assertEquals("400 No configuration found", status(unknown) + " " + unknown.get("message").asString());
        String authId = step("/", null, null).get("authId").asString();
        // Replacing every dot in the authId makes it unreadable, so the step gets 400 "Invalid
        // authId".
        JsonValue tampered = step("/", null, json(object(field("authId", authId.replace('.', 'x')))));
        assertEquals("400 Invalid authId", status(tampered) + " " + tampered.get("message").asString());
        // A level that is not a number is a 400 client error.
        assertEquals(400, status(step("/", null, null, "authIndexType=level", "authIndexValue=abc")));
        // The untouched authId still gives callbacks after the tampered attempt, so that attempt
        // did not end the authentication session.
        assertTrue(step("/", null, json(object(field("authId", authId)))).isDefined("callbacks"));
        // A level-0 login is served by a service tree: the session records IndexType "service".
        assertEquals("service", session(token(login("/", null, "demo", PW, "authIndexType=level",
                "authIndexValue=0"))).getProperty("IndexType"));
    }

    @Test
    void rulesWhitelistTokenRestrictionAndSessionHooks() throws Exception {
        setRootAuth("iplanet-am-auth-whitelisting-enabled", "true");
        try {
            JsonValue stale = step("/", null, null);
            // With whitelisting on, an authId is accepted once: the first answer to the stale step
            // goes on, and a second answer with the same authId gets 401.
            assertTrue(step("/", null, answer(stale, "demo", null)).isDefined("callbacks"));
            assertEquals(401, status(step("/", null, answer(stale, "demo", null))));
        } finally {
            setRootAuth("iplanet-am-auth-whitelisting-enabled", "false");
        }
        // The authentication session is reached only through its authId, so its id is read with the helper.
        JsonValue second = step("/", null, answer(step("/", null, null), "demo", null));
        Session auth = session(main.getInjector().getInstance(AuthIdHelper.class)
                .getSessionId(second.get("authId").asString(), Realms.root()));
        // The tree state is stored as a JSON string in the treeState property. It is parsed,
        // changed and written back before the final step, so that step runs with the edited state.
        TreeState state = TreeState.fromJson(json(Json.readJson(auth.getProperty("treeState"))));
        // The token restriction in shared state ties the new session to agent-1, so it can only be
        // fetched with that agent.
        state.sharedState.put("tokenRestriction", "value:agent-1");
        state.sessionHooks.add(json(object(field("sessionHookClass", Hook.class.getName()),
                field("nodeId", "5b2bf4ab-2fdc-4904-87ef-f533a8c78ffe"), field("nodeType", "UsernameCollectorNode"))));
        auth.setProperty("treeState", new String(Json.writeJson(state.toJson().getObject()), UTF_8));
        // The password step completes the tree and returns the restricted token, which is then
        // resolved back to its session for agent-1.
        String restricted = token(step("/", null, answer(second, "demo", PW)));
        Session session = main.getInjector().getInstance(SessionService.class)
                .getSessionForRestrictedToken(restricted, "agent-1");
        // The session hook ran exactly once, for the session that the restricted token resolves
        // to.
        assertEquals(List.of(session.getID().toString()), HOOKED);
    }

    /**
     * Session hook named by class in the edited tree state; it is constructed with the created
     * session, and accept adds that session's id to HOOKED.
     */
    public static final class Hook implements TreeHook {
        private final Session session;

        public Hook(Session session) {
            this.session = session;
        }

        @Override
        public void accept() {
            HOOKED.add(session.getID().toString());
        }
    }
}
