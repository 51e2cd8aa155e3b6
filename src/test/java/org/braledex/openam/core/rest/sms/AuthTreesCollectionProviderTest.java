/*
 * Exercises the authentication trees and node endpoints through the realm-config SMS request
 * handler, as an admin per realm. loginTree writes three node configs and returns, without storing
 * it, a tree linking username to password to decision, with success and failure as its ends.
 * pageTree returns a tree whose page node embeds its child nodes' configs, which the tree endpoint
 * must write out itself. create, read and action wrap the handler and return content, and code
 * returns the status of the expected ResourceException. Names and node ids are random UUIDs, so
 * trees created by earlier tests on the shared handler never collide.
 */
package org.braledex.openam.core.rest.sms;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.util.ISAuthConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.RequestHandler;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The tree endpoint through the injector's realm-config SMS router. */
class AuthTreesCollectionProviderTest {
    private static final String TREES = "authentication/authenticationtrees/trees";
    private static final String NODES = "authentication/authenticationtrees/nodes/";
    /**
     * The success and failure node ids as strings, used as connection targets.
     */
    private static final String OK = ISAuthConstants.TREE_NODE_SUCCESS_ID.toString();
    private static final String KO = ISAuthConstants.TREE_NODE_FAILURE_ID.toString();
    /**
     * A single handler shared by all tests: the SMS router bound under the REALM_CONFIG name.
     */
    private static final RequestHandler SMS = Guice.createInjector(new StandInsModule(), new SmsGuiceModule())
            .getInstance(Key.get(SmsRequestHandler.class, Names.named(SmsGuiceModule.REALM_CONFIG)));

    private static Context ctx(String realm) {
        return new LocaleContext(new RealmContext(new SSOTokenContext(new RootContext(),
                SSOTokenManager.getInstance().getAdminToken()), Realms.of(realm)), Locale.ENGLISH);
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * links must come as outcome,target pairs: node("X", "true", OK, "false", KO) gives
     * connections {true: OK, false: KO}.
     */
    private static Map<String, Object> node(String type, String... links) {
        Map<String, Object> connections = object();
        for (int i = 0; i < links.length; i += 2) {
            connections.put(links[i], links[i + 1]);
        }
        return object(field("nodeType", type), field("connections", connections));
    }

    /**
     * Each call writes fresh empty node configs under new ids; the tree JSON returned is not
     * stored until the caller creates it.
     */
    private static JsonValue loginTree(Context c) throws ResourceException {
        String u = id();
        String p = id();
        String d = id();
        create(c, NODES + "UsernameCollectorNode", u, json(object()));
        create(c, NODES + "PasswordCollectorNode", p, json(object()));
        create(c, NODES + "DataStoreDecisionNode", d, json(object()));
        return json(object(field("entryNodeId", u), field("nodes", object(field(u, node("UsernameCollectorNode",
                "outcome", p)), field(p, node("PasswordCollectorNode", "outcome", d)),
                field(d, node("DataStoreDecisionNode", "true", OK, "false", KO))))));
    }

    /**
     * No node config is written here; the children's configs are only embedded in the page node's
     * config, so creating the tree must store them. The message child gets a random id the caller
     * never sees.
     */
    private static JsonValue pageTree(String page, String choice) {
        Map<String, Object> pageNode = node("PageNode", "true", OK, "false", KO);
        pageNode.put("config", object(field("nodes", array(
                object(field("_id", choice), field("nodeType", "ChoiceCollectorNode"),
                        field("config", object(field("choices", array("red", "blue"))))),
                object(field("_id", id()), field("nodeType", "MessageNode"), field("config", object()))))));
        return json(object(field("entryNodeId", page), field("nodes", object(field(page, pageNode)))));
    }

    /**
     * The new resource's id is given by the caller rather than generated by the handler.
     */
    private static JsonValue create(Context c, String path, String id, JsonValue body) throws ResourceException {
        return SMS.handleCreate(c, Requests.newCreateRequest(path, id, body)).getOrThrow().getContent();
    }

    private static JsonValue read(Context c, String path) throws ResourceException {
        return SMS.handleRead(c, Requests.newReadRequest(path)).getOrThrow().getContent();
    }

    private static JsonValue action(Context c, String path, String action, JsonValue body) throws ResourceException {
        return SMS.handleAction(c, Requests.newActionRequest(path, action).setContent(body)).getOrThrow()
                .getJsonContent();
    }

    private static int code(Executable call) {
        return assertThrows(ResourceException.class, call).getCode();
    }

    @Test
    void crudQueryAndGetIds() throws Exception {
        Context c = ctx("/");
        String name = "crud" + id();
        String path = TREES + "/" + name;
        JsonValue tree = loginTree(c);
        String entry = tree.get("entryNodeId").asString();
        // Creating a tree answers with its content, including the entryNodeId as stored.
        assertEquals(entry, create(c, TREES, name, tree).get("entryNodeId").asString());
        // A plain read has no _outcomes on the nodes; with forUI=true each node lists its
        // outcomes, and the username node has a single "outcome".
        assertFalse(read(c, path).get("nodes").get(entry).isDefined("_outcomes"));
        JsonValue forUi = SMS.handleRead(c, Requests.newReadRequest(path)
                .setAdditionalParameter("forUI", "true")).getOrThrow().getContent();
        assertEquals("outcome", forUi.get("nodes").get(entry).get("_outcomes").get(0).get("id").asString());
        // put changes the tree in place, so the update sends the same nodes plus a description.
        SMS.handleUpdate(c, Requests.newUpdateRequest(path, tree.put("description", "x"))).getOrThrow();
        assertEquals("x", read(c, path).get("description").asString());
        List<ResourceResponse> found = new ArrayList<>();
        // A query with the filter "true" lists every tree in the realm, and the getIds action
        // lists them by _id.
        SMS.handleQuery(c, Requests.newQueryRequest(TREES).setQueryFilter(QueryFilters.parse("true")),
                found::add).getOrThrow();
        assertTrue(found.stream().anyMatch(r -> name.equals(r.getId())));
        assertTrue(action(c, TREES, "getIds", json(object())).get("result").stream()
                .anyMatch(r -> name.equals(r.get("_id").asString())));
        SMS.handleDelete(c, Requests.newDeleteRequest(path)).getOrThrow();
        assertEquals(404, code(() -> read(c, path)));
    }

    @Test
    void fullTreeWritesNodeConfigsIncludingPageChildren() throws Exception {
        Context c = ctx("/alpha");
        String page = id();
        String choice = id();
        // Creating a full tree takes the config off the page node: the stored tree's page node has
        // none, and the config is written as a node of its own.
        assertFalse(create(c, TREES, "full" + id(), pageTree(page, choice)).get("nodes").get(page)
                .isDefined("config"));
        assertEquals("red", read(c, NODES + "ChoiceCollectorNode/" + choice).get("choices").get(0).asString());
        JsonValue storedPage = read(c, NODES + "PageNode/" + page);
        // The stored page lists its children by _id, and its outcomes begin with "true".
        assertEquals(choice, storedPage.get("nodes").get(0).get("_id").asString());
        assertEquals("true", storedPage.get("_outcomes").get(0).get("id").asString());
    }

    @Test
    void validateAndValidateTree() throws Exception {
        Context c = ctx("/alpha");
        JsonValue tree = loginTree(c).put("_id", "t");
        // validate reports the result as the string "true" or "false"; validateTree lists each
        // node with its errors, all empty for the intact tree.
        assertEquals("true", action(c, TREES, "validate", tree).get("valid").asString());
        action(c, TREES, "validateTree", tree).get("nodes")
                .forEach(n -> assertTrue(n.get("errors").asList().isEmpty()));
        // username -> decision: no upstream node gives the decision its password
        String u = tree.get("entryNodeId").asString();
        String p = tree.get("nodes").get(u).get("connections").get("outcome").asString();
        String d = tree.get("nodes").get(p).get("connections").get("outcome").asString();
        // The username node now goes straight to the decision, and the password node is dropped
        // from the tree.
        tree.get("nodes").get(u).get("connections").put("outcome", d);
        tree.get("nodes").remove(p);
        JsonValue errors = action(c, TREES, "validateTree", tree).get("nodes").stream()
                .filter(n -> d.equals(n.get("id").asString())).findFirst().get().get("errors").get(0);
        assertEquals("password", errors.get("error").get(0).get("detail").asString());
        // A blank entryNodeId makes validate report "false" rather than fail.
        assertEquals("false", action(c, TREES, "validate", tree.put("entryNodeId", "")).get("valid").asString());
    }

    @Test
    void cloneCopiesTreeAndNodesUnderNewIds() throws Exception {
        Context c = ctx("/");
        String page = id();
        String name = "orig" + id();
        create(c, TREES, name, pageTree(page, id()));
        // Cloning needs newId in the body; without it the action gives 400.
        JsonValue copy = action(c, TREES + "/" + name, "clone", json(object(field("newId", name + "c"))));
        String newPage = copy.get("entryNodeId").asString();
        // The copy gets a new entry node id but keeps its connection to the success node.
        assertNotEquals(page, newPage);
        assertEquals(OK, copy.get("nodes").get(newPage).get("connections").get("true").asString());
        // The page's children are copied under new ids, and each copied child keeps its config.
        JsonValue children = read(c, NODES + "PageNode/" + newPage).get("nodes");
        assertEquals("red", read(c, NODES + "ChoiceCollectorNode/" + children.get(0).get("_id").asString())
                .get("choices").get(0).asString());
        assertEquals(400, code(() -> action(c, TREES + "/" + name, "clone", json(object()))));
    }

    @Test
    void harmlessMistakesAreClientErrors() throws Exception {
        Context c = ctx("/");
        String name = "m" + id();
        JsonValue tree = loginTree(c);
        create(c, TREES, name, tree);
        // Creating a tree under an existing name gives 412.
        assertEquals(412, code(() -> create(c, TREES, name, tree)));
        // Tree queries take only the "true" filter; any other filter gives 400.
        assertEquals(400, code(() -> SMS.handleQuery(c, Requests.newQueryRequest(TREES)
                .setQueryFilter(QueryFilters.parse("_id eq \"x\"")), r -> true).getOrThrow()));
        // a node config that cannot be written: 400, and the tree is not stored
        Map<String, Object> bad = node("NoSuchNode", "outcome", OK);
        bad.put("config", object());
        assertEquals(400, code(() -> create(c, TREES, name + "b",
                json(object(field("entryNodeId", name), field("nodes", object(field(id(), bad))))))));
        // After the failed create, nothing is stored under that name.
        assertEquals(404, code(() -> read(c, TREES + "/" + name + "b")));
    }

    @Test
    void rulesEntryNodeRequiredNodesUpsertAndPathsWithCycles() throws Exception {
        Context c = ctx("/");
        JsonValue tree = loginTree(c);
        String u = tree.get("entryNodeId").asString();
        // A blank entryNodeId gives 400, and so does a tree with no nodes.
        assertEquals(400, code(() -> create(c, TREES, "r" + id(),
                json(object(field("entryNodeId", " "), field("nodes", tree.get("nodes").getObject()))))));
        assertEquals(400, code(() -> create(c, TREES, "r" + id(), json(object(field("entryNodeId", u))))));

        // A full tree's node config is written over an existing one (create, then update on conflict).
        String choice = id();
        // A config stored beforehand under the same id holds other choices; after the tree is
        // created, the tree's choices are stored instead.
        create(c, NODES + "ChoiceCollectorNode", choice, json(object(field("choices", array("a", "b")))));
        Map<String, Object> node = node("ChoiceCollectorNode", "red", OK, "blue", KO);
        node.put("config", object(field("choices", array("red", "blue"))));
        create(c, TREES, "u" + id(), json(object(field("entryNodeId", choice), field("nodes",
                object(field(choice, node))))));
        assertEquals("red", read(c, NODES + "ChoiceCollectorNode/" + choice).get("choices").get(0).asString());

        // message -> (true) username -> password -> decision and message -> (false) decision: two upstream paths
        // into the decision, and only the one from the message lacks its inputs.
        String m = id();
        create(c, NODES + "MessageNode", m, json(object()));
        JsonValue nodes = tree.get("nodes");
        String p = nodes.get(u).get("connections").get("outcome").asString();
        String d = nodes.get(p).get("connections").get("outcome").asString();
        // The message node's true outcome leads into the original username chain, and its false
        // outcome goes straight to the decision.
        nodes.put(m, node("MessageNode", "true", u, "false", d));
        JsonValue errors = decisionErrors(c, tree.put("entryNodeId", m), d);
        // Only the path from the message node fails, with both missing inputs reported, and its
        // path starts at the message node.
        assertEquals(1, errors.size());
        assertEquals(m, String.valueOf(errors.get(0).get("path").get(0).getObject()));
        assertEquals(2, errors.get(0).get("error").size());
        // username -> password and message -> (false) password: of the two paths through the password node,
        // only the one from the message lacks the user name.
        nodes.get(m).get("connections").put("false", p);
        errors = decisionErrors(c, tree, d);
        assertEquals(1, errors.size());
        // The path lists the nodes nearest the decision first: the password node, then the message
        // node.
        assertEquals(List.of(p, m), errors.get(0).get("path").stream().map(id -> String.valueOf(id.getObject()))
                .toList());
        // The decision's false outcome loops back to the message node, and validation still ends.
        nodes.get(d).get("connections").put("false", m);
        assertDoesNotThrow(() -> decisionErrors(c, tree, d), "a cycle back to the message ends");
    }

    private static JsonValue decisionErrors(Context c, JsonValue tree, String d) throws ResourceException {
        // findFirst().get() throws if the response has no node with the decision's id.
        return action(c, TREES, "validateTree", tree).get("nodes").stream()
                .filter(n -> d.equals(n.get("id").asString())).findFirst().get().get("errors");
    }
}
