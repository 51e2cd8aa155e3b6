/*
 * Starts the example server with its HTTP and LDAP ports set to 0, then drives the data-store,
 * circle-of-trust and id-repository JSON endpoints over HTTP as the admin. Each test checks the
 * results two ways: through the status codes and messages, and directly through the SMS API, the
 * LDAP server or the circle-of-trust manager. Every request goes through call, which builds the
 * URL from the running HTTP port, sends the admin token ID as a header and folds the status code
 * into the returned JSON as _status. The tests share the static Main instance and the LDAP port
 * read back after start. Stores and circles get fresh random ids, so tests do not reuse each
 * other's names.
 */
package org.braledex.openam.core.rest.sms;

import static org.junit.jupiter.api.Assertions.*;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.cot.CircleOfTrustManager;
import com.sun.identity.sm.OrganizationAlreadyExistsException;
import com.sun.identity.sm.SMSEntry;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.unboundid.ldap.sdk.LDAPConnection;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.example.Main;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.stubs.Seed;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data store, circle-of-trust and id-repository endpoints through the start (its LDAP server on loopback), with
 * the admin's session.
 */
class DataStoreTest {
    /**
     * Ids are appended straight to this path, so it ends in a slash, and query or action strings
     * appended to it start with "?".
     */
    static final String DS = "/global-config/services/DataStoreService/config/";
    static final String ROOT = "/realms/root/realm-config/";
    /**
     * A format template: %d takes the LDAP port and %s takes either the bindPassword fragment from
     * pw or "" to send no password at all.
     */
    static final String STORE = "{'serverUrls':['127.0.0.1:%d'],'bindDN':'cn=Directory Manager'%s}";
    /**
     * The same password is used for the direct LDAP bind in globalCreate, so stores created with
     * it point at credentials the LDAP server accepts.
     */
    static final String PW = Seed.data().get("ldap").get("password").asString();
    static Main main;
    static int ldapPort;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        System.setProperty("ldap.port", "0");
        main = Main.start();
        // The port is read back from the same property that was set to 0, so this relies on start
        // leaving the bound port there.
        ldapPort = Integer.getInteger("ldap.port");
    }

    @AfterAll
    static void stop() {
        main.stop();
    }

    /** CREATE is PUT with If-None-Match *; ' is " in the body; answers the JSON plus _status. */
    static JsonValue call(String method, String path, String body, Object... args) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + main.getHttpPort()
                + "/json" + path)).header("iPlanetDirectoryPro", token().getTokenID().toString())
                .method(method.replace("CREATE", "PUT"), body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(String.format(body, args).replace('\'', '"')));
        // CREATE is a PUT with If-None-Match *, which asks the server to create only when nothing
        // exists at the path. A plain PUT is an update and answers 404 on a missing resource.
        if (method.equals("CREATE")) {
            request.header("If-None-Match", "*");
        }
        var response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // _status is written into the parsed body, so an empty success body compares equal to
        // {"_status":200}.
        return new JsonValue(Json.readJson(response.body())).put("_status", response.statusCode());
    }

    static int status(String method, String path, String body, Object... args) throws Exception {
        return call(method, path, body, args).get("_status").asInteger();
    }

    static SSOToken token() {
        return SSOTokenManager.getInstance().getAdminToken();
    }

    static String id() {
        return "x" + UUID.randomUUID();
    }

    /**
     * The fragment begins with a comma because it fills the trailing %s of STORE, right after
     * bindDN.
     */
    static String pw(String password) {
        return ",'bindPassword':'" + password + "'";
    }

    static String createStore() throws Exception {
        String id = id();
        assertEquals(200, status("CREATE", DS + id, STORE, ldapPort, pw(PW)));
        return id;
    }

    @Test
    void globalCreate() throws Exception {
        // Creating a store must also leave the SMS schema and the services entry on the LDAP
        // server, and root-realm configs for the three services below inside that store.
        String id = createStore();
        try (LDAPConnection ldap = new LDAPConnection("127.0.0.1", ldapPort, "cn=Directory Manager", PW)) {
            assertNotNull(ldap.getSchema().getObjectClass("smsConfigEntry"));
            assertEquals("Service configurations of database openam",
                    ldap.getEntry("ou=services," + SMSEntry.getRootSuffix()).getAttributeValue("description"));
        }
        for (String service : List.of("sunEntitlementService", "sunEntitlementIndexes", "AgentService")) {
            // Each service already has a root config in the new store, so creating another one
            // must fail with OrganizationAlreadyExistsException.
            assertThrows(OrganizationAlreadyExistsException.class, () -> new ServiceConfigManager(service, token())
                    .createOrganizationConfig("/", null, DataStoreId.of(id)));
        }
        // The action form carries the id in the body as _id instead of in the path.
        assertEquals(200, status("POST", DS + "?_action=create", "{'_id':'%s','serverUrls':['127.0.0.1:%d'],"
                + "'bindDN':'cn=Directory Manager'%s}", id(), ldapPort, pw(PW)));
    }

    @Test
    void globalUpdateKeepsThePassword() throws Exception {
        String id = createStore();
        assertTrue(call("GET", DS + "?_queryFilter=true", null).get("result").toString().contains(id));
        assertEquals(200, status("PUT", DS + id, STORE, ldapPort, ""));
        // A wrong password is refused even on update, so the password is checked rather than
        // stored blindly.
        assertEquals(400, status("PUT", DS + id, STORE, ldapPort, pw("wrong")));
        assertEquals(200, status("DELETE", DS + id, null));
        assertEquals(404, status("GET", DS + id, null));
    }

    @Test
    void globalStoreOfARealmIsForbidden() throws Exception {
        String id = createStore(), realm = "/realms/root/realms/alpha/realm-config/services/DataStoreService";
        JsonValue before = call("GET", realm, null);
        String stores = "{'policyDataStoreId':'%s','applicationDataStoreId':'%s'}";
        // Only the policy store is switched to the new store; the application store keeps its
        // earlier value.
        String app = before.get("applicationDataStoreId").asString();
        assertEquals(200, status("PUT", realm, stores, id, app));
        JsonValue refused = call("DELETE", DS + id, null);
        // While realm alpha references the store, both delete and update are refused with 403, and
        // the message names the realm.
        assertEquals(403, refused.get("_status").asInteger());
        assertTrue(refused.get("message").asString().endsWith("realm /alpha"));
        assertEquals(403, status("PUT", DS + id, STORE, ldapPort, pw(PW)));
        // Restoring the old policy store must happen before the final delete, since the delete is
        // refused while the store is referenced; its status is deliberately not asserted.
        status("PUT", realm, stores, before.get("policyDataStoreId").asString(), app);
        assertEquals(200, status("DELETE", DS + id, null));
    }

    @Test
    void globalMistakesAre400() throws Exception {
        assertEquals("The request body must include 'serverUrls'.",
                call("CREATE", DS + id(), "{'bindDN':'cn=x','bindPassword':'x'}").get("message").asString());
        assertEquals(400, status("CREATE", DS + id(), STORE, ldapPort, ""));
        int closed;
        // The socket is bound to a free port and closed when the try block ends, so connecting to
        // that port fails and the create answers 400.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(400, status("CREATE", DS + id(), STORE, closed, pw(PW)));
        // The action form without _id in the body is a client mistake, not a create.
        assertEquals(400, status("POST", DS + "?_action=create", STORE, ldapPort, pw(PW)));
    }

    static boolean member(String cot, String provider) throws Exception {
        String[] parts = provider.split("\\|");
        return new CircleOfTrustManager(token()).getCirclesOfTrustOfProvider("/", parts[1], parts[0]).contains(cot);
    }

    @Test
    void circleOfTrustMembership() throws Exception {
        String idp = "https://idp.example.org|saml2", sp = "https://sp.example.org|saml2";
        String rp = "https://rp.example.org|wsfed", cot = id(), path = ROOT + "federation/circlesoftrust/" + cot;
        String body = "{'trustedProviders':['%s','%s']}";
        assertEquals(200, status("CREATE", path, body, idp, rp));
        assertTrue(member(cot, idp) && member(cot, rp) && !member(cot, sp));
        // A PUT replaces the whole trusted list, so rp drops out of the circle and sp joins it.
        assertEquals(200, status("PUT", path, body, idp, sp));
        assertTrue(member(cot, idp) && member(cot, sp) && !member(cot, rp));
        assertEquals(200, status("DELETE", path, null));
        assertFalse(member(cot, idp) || member(cot, sp));
        // After deletion a plain PUT does not recreate the circle.
        assertEquals(404, status("PUT", path, body, idp, sp));
        // A provider the server does not know fails the create with 500, not 400.
        assertEquals(500, status("CREATE", path, body, idp, "https://nobody.example.org|saml2"));
    }

    @Test
    void idRepositoryLoadSchema() throws Exception {
        String path = ROOT + "services/id-repositories/LDAPv3/" + id();
        String repo = "{'ldapsettings':{'serverUrls':['127.0.0.1:%d'],'bindDN':'cn=Directory Manager',"
                + "'bindPassword':'%s','baseDN':'" + SMSEntry.getRootSuffix() + "'}}";
        assertEquals(200, status("CREATE", path, repo, ldapPort, PW));
        // A successful schema load answers an empty body, so _status is the only field.
        assertEquals("{\"_status\":200}", call("POST", path + "?_action=loadSchema", "{}").toString());
        // The repository update itself accepts the wrong password; the failure only shows when the
        // schema load binds with it.
        assertEquals(200, status("PUT", path, repo, ldapPort, "wrong"));
        assertTrue(call("POST", path + "?_action=loadSchema", "{}").get("message").asString().contains("49"));
        assertEquals(200, status("DELETE", path, null));
        assertEquals(404, status("POST", path + "?_action=loadSchema", "{}"));
    }

    @Test
    void realmDataStoreService() throws Exception {
        String def = "fd270e31-1788-4193-8734-eb2d500c47f3", service = ROOT + "services/DataStoreService";
        ServiceConfig stores = new ServiceConfigManager("amDataStoreService", token()).getGlobalConfig(null)
                .getSubConfig("dataStoreContainer");
        // Every stored data store is removed first, including those other tests made, so the enum
        // below holds only def.
        stores.getSubConfigNames().forEach(name -> assertDoesNotThrow(() -> stores.removeSubConfig(name)));
        assertEquals(List.of(def), call("POST", service + "?_action=schema", "{}").get("properties")
                .get("policyDataStoreId").get("enum").asList());
        String ds = createStore(), body = "{'policyDataStoreId':'%s','applicationDataStoreId':'%s'}";
        // An application store id that does not exist makes the create fail with 500.
        assertEquals(500, status("POST", service + "?_action=create", body, ds, "ghost"));
        assertEquals(200, status("POST", service + "?_action=create", body, ds, ds));
        // Creating the realm service also writes the entitlement root config into the chosen
        // store, so a second create fails.
        assertThrows(OrganizationAlreadyExistsException.class, () -> new ServiceConfigManager(
                "sunEntitlementService", token()).createOrganizationConfig("/", null, DataStoreId.of(ds)));
        assertEquals(200, status("DELETE", service, null));
        // After the wipe, ds is the only store created, so the enum lists def followed by ds.
        assertEquals(List.of(def, ds), call("POST", service + "?_action=schema", "{}").get("properties")
                .get("applicationDataStoreId").get("enum").asList());
        // def is stored only for this check and removed right after, so no entry is left behind.
        stores.addSubConfig(def, "dataStore", 0, Map.of());
        assertEquals("datastore.default.name", new SmsDataStoreChoiceValues().getChoiceValues().get(def));
        stores.removeSubConfig(def);
    }
}
