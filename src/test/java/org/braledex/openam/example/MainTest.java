/*
 * Starts the whole program once with Main.start and talks to it over HTTP as a client would: JSON
 * authenticate steps with callbacks filled in turn, tree reads and creations under realm-config,
 * and device reads. Both tests share the running instance and its base URL, set up before them and
 * stopped after. Tokens travel in the iPlanetDirectoryPro header, the cookie name SystemProperties
 * defaults to.
 */
package org.braledex.openam.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Casts of Jackson's untyped maps and lists are unchecked throughout.
 */
@SuppressWarnings("unchecked")
/** The start serves the project's endpoints over HTTP on loopback. */
class MainTest {

    private static Main main;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 for both listeners; base is then built from the port Main reports, not a fixed
        // one.
        System.setProperty("http.port", "0");
        System.setProperty("ldap.port", "0");
        main = Main.start();
        base = "http://127.0.0.1:" + main.getHttpPort() + "/json/realms/root";
    }

    @AfterAll
    static void stop() {
        main.stop();
    }

    /**
     * A new client per request keeps no cookies, so each authenticated call carries the token
     * header itself.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A null body starts a flow with an empty POST; otherwise the previous step goes back with its
     * callbacks filled. Any status but 200 fails, showing the body.
     */
    private static Map<?, ?> authenticate(String query, String body) throws Exception {
        HttpResponse<String> step = send(HttpRequest.newBuilder(URI.create(base + "/authenticate" + query))
                .POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(200, step.statusCode(), step.body());
        return MAPPER.readValue(step.body(), Map.class);
    }

    /**
     * Changes step in place and returns the whole step as JSON, so authId goes back too; a step
     * without a callback or input throws.
     */
    private static String fill(Map<?, ?> step, String value) throws Exception {
        Map<String, Object> callback = (Map<String, Object>) ((List<?>) step.get("callbacks")).get(0);
        ((Map<String, Object>) ((List<?>) callback.get("input")).get(0)).put("value", value);
        return MAPPER.writeValueAsString(step);
    }

    /**
     * Reads inside out: an empty start, the user name sent to the first step, the password to the
     * second, then the tokenId of the third response.
     */
    private static String login(String user, String password) throws Exception {
        return (String) authenticate("", fill(authenticate("", fill(authenticate("", null), user)), password))
                .get("tokenId");
    }

    private static int status(String path, String tokenId) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // A null token sends no header, the unauthenticated case.
        return send(tokenId == null ? request : request.header("iPlanetDirectoryPro", tokenId)).statusCode();
    }

    @Test
    void answersTheFirstAuthenticateStepAndAReadOfAKnownPath() throws Exception {
        Map<?, ?> first = authenticate("", null);
        assertNotNull(first.get("authId"));
        assertTrue(first.get("callbacks").toString().contains("NameCallback"), first.toString());

        Map<?, ?> second = authenticate("", fill(first, "amadmin"));
        Object tokenId = authenticate("", fill(second, "Adm1nPassw0rd")).get("tokenId");
        assertNotNull(tokenId);

        HttpResponse<String> read = send(HttpRequest.newBuilder(URI.create(base
                + "/realm-config/authentication/authenticationtrees/trees/Login"))
                .header("iPlanetDirectoryPro", tokenId.toString()));
        assertEquals(200, read.statusCode(), read.body());
        assertEquals("Login", MAPPER.readValue(read.body(), Map.class).get("_id"));

        // A tree created through the trees endpoint can be logged into.
        HttpResponse<String> created = send(HttpRequest.newBuilder(URI.create(base
                + "/realm-config/authentication/authenticationtrees/trees/Copy"))
                .header("iPlanetDirectoryPro", tokenId.toString()).header("If-None-Match", "*")
                .PUT(HttpRequest.BodyPublishers.ofString(read.body())));
        // If-None-Match: * asks the PUT to create Copy rather than replace it; the body is the
        // Login tree just read.
        assertEquals(200, created.statusCode(), created.body());
        // authIndexType=service with authIndexValue names the tree to log in through.
        String copy = "?authIndexType=service&authIndexValue=Copy";
        Map<?, ?> name = authenticate(copy, null);
        Map<?, ?> password = authenticate(copy, fill(name, "demo"));
        assertNotNull(authenticate(copy, fill(password, "Ch4ng3it!")).get("tokenId"));

        // A node that fails (its outcome leads to no node) fails the login: 401 with the bundle's message.
        Map<String, Object> tree = MAPPER.readValue(read.body(), Map.class);
        // The entry node is found by looking up entryNodeId in the nodes map.
        Map<String, Object> entry = (Map<String, Object>) ((Map<?, ?>) tree.get("nodes")).get(tree.get("entryNodeId"));
        entry.put("connections", Map.of("outcome", "0b0b0b0b-0000-4000-8000-000000000000"));
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base
                + "/realm-config/authentication/authenticationtrees/trees/Broken"))
                .header("iPlanetDirectoryPro", tokenId.toString()).header("If-None-Match", "*")
                .PUT(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(tree)))).statusCode());
        String broken = "?authIndexType=service&authIndexValue=Broken";
        HttpResponse<String> failed = send(HttpRequest.newBuilder(URI.create(base + "/authenticate" + broken))
                .POST(HttpRequest.BodyPublishers.ofString(fill(authenticate(broken, null), "demo"))));
        // The failure is expected right after the first answer, the user name.
        assertEquals(401, failed.statusCode(), failed.body());
        assertEquals("Authentication Failed", MAPPER.readValue(failed.body(), Map.class).get("message"));
    }

    @Test
    void devicesAreServedToTheirOwnerAndSuperUsersOnly() throws Exception {
        // demo and amadmin get 200, bob 403, and a request without a token 401.
        String devices = "/users/demo/devices/profile?_queryFilter=true";
        assertEquals(200, status(devices, login("demo", "Ch4ng3it!")));
        assertEquals(200, status(devices, login("amadmin", "Adm1nPassw0rd")));
        assertEquals(403, status(devices, login("bob", "B0bSecret!")));
        assertEquals(401, status(devices, null));
    }
}
