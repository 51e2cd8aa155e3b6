package org.braledex.openam.core.rest.authn;

import static org.braledex.json.JsonValue.*;
import static org.braledex.openam.authentication.AuthIndexType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.service.CompositeAdvices;
import com.sun.identity.sm.ServiceConfigManager;
import java.lang.reflect.Proxy;
import java.util.*;
import javax.security.auth.callback.*;
import javax.servlet.http.HttpServletRequest;
import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.TreeHook;
import org.braledex.openam.auth.nodes.framework.token.SuspendedAuthSessionStore;
import org.braledex.openam.auth.trees.engine.TreeState;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.core.rest.authn.trees.AuthTrees;
import org.braledex.openam.core.rest.authn.trees.AuthTreesGuiceModule;
import org.braledex.openam.session.Session;
import org.braledex.openam.transactions.core.TransactionService;
import org.braledex.stubs.StandInsModule;
import org.junit.jupiter.api.Test;

/** Issue 3: a test per job through the injector's AuthTrees (steps as the start runs them), then the rules. */
class AuthTreesTest {
    static final Injector INJECTOR = Guice.createInjector(new StandInsModule(), new AuthTreesGuiceModule());
    static final AuthTrees TREES = INJECTOR.getInstance(AuthTrees.class);
    static final AuthIdHelper IDS = INJECTOR.getInstance(AuthIdHelper.class);
    static final SessionService SESSIONS = INJECTOR.getInstance(SessionService.class);
    static final List<String> HOOKED = new ArrayList<>();
    static final String PW = "Ch4ng3it!";

    static JsonValue step(String realm, String tree, AuthIndexType type, String value, String token, String authId,
            List<Callback> callbacks, String... query) throws Exception {
        Map<String, String[]> params = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            params.put(query[i], new String[] {query[i + 1]});
        }
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(AuthTreesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
                case "getParameter" -> params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                case "getParameterMap" -> params;
                case "getHeaderNames", "getHeaders", "getLocales" -> Collections.emptyEnumeration();
                case "getServerName" -> "127.0.0.1";
                case "getServerPort" -> 8080;
                case "getScheme" -> "http";
                case "getRequestURL" -> new StringBuffer("http://127.0.0.1:8080/openam/json");
                default -> m.getName().equals("getContextPath") ? "/openam" : null;
                });
        Realm r = Realms.of(realm);
        LoginConfiguration login = new LoginConfiguration().httpRequest(req).realm(r).ssoTokenId(token)
                .indexType(type).indexValue(value).sessionId(authId == null ? null : IDS.getSessionId(authId, r))
                .forceAuth(params.containsKey("ForceAuth")).noSession(params.containsKey("noSession"));
        CompositeAdvices advices = value.startsWith("txn")
                ? new CompositeAdvices(value, INJECTOR.getInstance(TransactionService.class)) : null;
        return json(TREES.invokeTree(login, r, TREES.getTree(r, tree).orElseThrow(), callbacks, authId, advices,
                params.containsKey("resumed")).getEntity());
    }

    static JsonValue first(String realm, String token) throws Exception {
        return step(realm, "Login", SERVICE, "Login", token, null, List.of());
    }

    static List<Callback> answer(String user, String pw) {
        NameCallback name = new NameCallback("User Name");
        name.setName(user);
        PasswordCallback secret = new PasswordCallback("Password", false);
        secret.setPassword(pw == null ? null : pw.toCharArray());
        return List.of(name, secret);
    }

    static JsonValue finish(String realm, AuthIndexType type, String value, String token, JsonValue body, String user,
            String pw, String... query) throws Exception {
        body = body != null ? body : step(realm, "Login", type, value, token, null, List.of(), query);
        for (int i = 0; i < 4 && body.isDefined("callbacks"); i++) {
            body = step(realm, "Login", type, value, token, body.get("authId").asString(), answer(user, pw), query);
        }
        return body;
    }

    static JsonValue login(String realm, String user, String pw, String token, String... query) throws Exception {
        return finish(realm, SERVICE, "Login", token, null, user, pw, query);
    }

    static String token(JsonValue body) {
        return body.get("tokenId").asString();
    }

    static Session session(String id) throws Exception {
        return SESSIONS.getSession(new SessionID(id));
    }

    static void setRootAuth(String name, String... values) throws Exception {
        var config = new ServiceConfigManager("iPlanetAMAuthService", SSOTokenManager.getInstance().getAdminToken())
                .getOrganizationConfig("/", null);
        Map<String, Set<String>> attributes = config.getAttributesWithoutDefaults();
        attributes.put(name, Set.of(values));
        config.setAttributes(attributes);
    }

    @Test
    void job1FirstStep() throws Exception {
        for (String realm : List.of("/", "/alpha")) {
            JsonValue body = first(realm, null);
            assertEquals("IDToken1", body.get("callbacks").get(0).get("input").get(0).get("name").asString());
            String claims = new String(Base64.getUrlDecoder().decode(body.get("authId").asString().split("\\.")[1]));
            assertEquals(5, (json(Json.readJson(claims)).get("exp").asLong() - System.currentTimeMillis()) / 59_000);
        }
    }

    @Test
    void job2Sessions() throws Exception {
        JsonValue first = first("/", null);
        Session s = session(token(finish("/", SERVICE, "Login", null, first, "demo", PW)));
        for (String key : List.of("Principal", "Organization", "AuthLevel", "Service", "Locale", "AMCtxId")) {
            assertNotNull(s.getProperty(key), key);
        }
        assertEquals(120, s.getMaxSessionTime(java.util.concurrent.TimeUnit.MINUTES));
        assertThrows(Exception.class, () -> session(IDS.getSessionId(first.get("authId").asString(), Realms.root())));
        assertEquals("bob", session(token(login("/", "bob", "B0bSecret!", null))).getProperty("UserId"));
    }

    @Test
    void job3WrongPasswordAndLockout() throws Exception {
        assertEquals("Login failure", assertThrows(RestAuthException.class, () -> login("/", "bob", "x", null))
                .getMessage());
        for (String[] pw : new String[][] {{"a", "2 more"}, {"b", "1 more"}, {"c", "lock"}, {"C4rolSecret!", "lock"}}) {
            assertTrue(assertThrows(RestAuthException.class, () -> login("/alpha", "carol", pw[0], null)).getMessage()
                    .contains(pw[1]));
        }
    }

    @Test
    void job4NoSessionAndJob5Goto() throws Exception {
        assertFalse(login("/", "demo", PW, null, "noSession", "true").isDefined("tokenId"));
        assertEquals("/openam/app", login("/", "demo", PW, null, "goto", "/openam/app").get("successUrl").asString());
        assertEquals("/openam/console", login("/", "demo", PW, null, "goto", "http://evil.example.com/")
                .get("successUrl").asString());
        assertEquals("/fail", assertThrows(RestAuthException.class,
                () -> login("/", "demo", "x", null, "gotoOnFail", "/fail")).getFailureUrl());
    }

    @Test
    void job6SuspendAndResume() throws Exception {
        String authId = step("/", "SuspendLogin", SERVICE, "x", null, null, List.of(), "c", "1").get("authId")
                .asString();
        String text = step("/", "SuspendLogin", SERVICE, "x", null, authId, answer("demo", null), "c", "1")
                .get("callbacks").get(0).get("output").get(0).get("value").asString();
        assertTrue(text.contains("http://127.0.0.1:8080/openam/XUI?") && text.contains("c=1"), text);
        authId = INJECTOR.getInstance(SuspendedAuthSessionStore.class).get(
                text.replaceAll("(?s).*suspendedId=([\\w-]+).*", "$1")).orElseThrow().getAuthId();
        authId = step("/", "SuspendLogin", SERVICE, "x", null, authId, List.of(), "resumed", "").get("authId")
                .asString();
        assertNotNull(token(step("/", "SuspendLogin", SERVICE, "x", null, authId, answer("demo", PW), "resumed", "")));
    }

    @Test
    void job7ExistingSessionAndRefusedUpgrades() throws Exception {
        String token = token(login("/", "demo", PW, null));
        assertEquals(token, token(first("/", token)));
        String upgraded = token(login("/", "demo", PW, token, "ForceAuth", "true"));
        assertNotEquals(token, upgraded);
        assertThrows(Exception.class, () -> session(token));
        assertThrows(RestAuthException.class, () -> login("/", "bob", "B0bSecret!", upgraded, "ForceAuth", "true"));
        assertThrows(RestAuthException.class, () -> login("/alpha", "alphaadmin", "Alph4Admin!", upgraded));
    }

    @Test
    void job8Transactions() throws Exception {
        String demo = token(login("/", "demo", PW, null));
        String bob = token(login("/", "bob", "B0bSecret!", null));
        setRootAuth("iplanet-am-auth-login-success-url");
        JsonValue body = finish("/", COMPOSITE, "txn-1", demo, null, "demo", PW);
        setRootAuth("iplanet-am-auth-login-success-url", "/openam/console");
        assertEquals(demo + " http://127.0.0.1:8080/protected/payment-1", token(body) + " "
                + body.get("successUrl").asString());
        step("/", "Login", COMPOSITE, "txn-2", bob, null, List.of());
        var txns = INJECTOR.getInstance(TransactionService.class);
        assertEquals("APPROVED DENIED", txns.get("txn-1").getState() + " " + txns.get("txn-2").getState());
        System.setProperty("org.braledex.openam.auth.transactionauth.returnErrorOnAuthFailure", "true");
        assertThrows(RestAuthException.class, () -> step("/", "Login", COMPOSITE, "txn-3", null, null, List.of()));
        System.clearProperty("org.braledex.openam.auth.transactionauth.returnErrorOnAuthFailure");
    }

    @Test
    void job9MistakesAndLevelRewrite() throws Exception {
        assertTrue(TREES.getTree(Realms.root(), "NoSuchTree").isEmpty());
        String authId = first("/", null).get("authId").asString();
        assertThrows(RestAuthException.class, () -> IDS.getSessionId(authId.replace('.', 'x'), Realms.root()));
        assertThrows(NumberFormatException.class, () -> step("/", "Login", LEVEL, "abc", null, null, List.of()));
        assertTrue(step("/", "Login", SERVICE, "Login", null, authId, List.of()).isDefined("callbacks"));
        assertEquals("service", session(token(finish("/", LEVEL, "0", null, null, "demo", PW)))
                .getProperty("IndexType"));
    }

    @Test
    void rulesWhitelistTokenRestrictionAndSessionHooks() throws Exception {
        setRootAuth("iplanet-am-auth-whitelisting-enabled", "true");
        String stale = first("/", null).get("authId").asString();
        step("/", "Login", SERVICE, "Login", null, stale, answer("demo", null));
        assertThrows(RestAuthException.class, () -> step("/", "Login", SERVICE, "Login", null, stale, List.of()));
        setRootAuth("iplanet-am-auth-whitelisting-enabled", "false");
        String authId = step("/", "Login", SERVICE, "Login", null, first("/", null).get("authId").asString(),
                answer("demo", null)).get("authId").asString();
        Session auth = session(IDS.getSessionId(authId, Realms.root()));
        TreeState state = TreeState.fromJson(json(Json.readJson(auth.getProperty("treeState"))));
        state.sharedState.put("tokenRestriction", "value:agent-1");
        state.sessionHooks.add(json(object(field("sessionHookClass", Hook.class.getName()),
                field("nodeId", "5b2bf4ab-2fdc-4904-87ef-f533a8c78ffe"), field("nodeType", "UsernameCollectorNode"))));
        SESSIONS.setProperty(auth, "treeState", new String(Json.writeJson(state.toJson())));
        String restricted = token(step("/", "Login", SERVICE, "Login", null, authId, answer("demo", PW)));
        Session session = SESSIONS.getSessionForRestrictedToken(restricted, "agent-1");
        assertEquals(List.of(session.getID().toString()), HOOKED);
        assertThrows(Exception.class, () -> SESSIONS.getSessionForRestrictedToken(restricted, "agent-2"));
    }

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
