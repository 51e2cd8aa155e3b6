/*
 * Checks an auth tree configuration for node inputs that no upstream node provides, and reports
 * the findings per node as JSON. validateTree first builds an AuthTree from the config. For every
 * entry in "nodes", it then creates the node with its config to read its declared inputs and
 * outputs, and calls the node type's REST "listOutcomes" action to learn its outcomes. Each
 * connected outcome is recorded as an upstream link in a map of TreeNode records keyed by node id,
 * and every later step reads that same map. Once all nodes are processed, upstream paths are
 * walked back from each node, inputs matched by name against outputs along each path are removed,
 * and the leftovers and any exceptions are written into a {treeId, nodes} result.
 */
package org.braledex.openam.core.rest.sms;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openam.auth.node.api.InputState;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutputState;
import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.auth.trees.engine.NodeFactory;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.rest.RealmContext;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthTreeValidator {

    private static final Logger logger = LoggerFactory.getLogger(AuthTreeValidator.class);

    /**
     * Key of each node's map from outcome id to the destination node id, written as a UUID string.
     */
    private static final String CONNECTIONS = "connections";

    private final NodeFactory nodeFactory;
    private final NodeRegistry nodeRegistry;
    /**
     * Used to call the listOutcomes action on the node collection endpoints.
     */
    private final ConnectionFactory connectionFactory;

    AuthTreeValidator(NodeFactory nodeFactory, NodeRegistry nodeRegistry, ConnectionFactory connectionFactory) {
        this.nodeFactory = nodeFactory;
        this.nodeRegistry = nodeRegistry;
        this.connectionFactory = connectionFactory;
    }

    /**
     * treeJson must contain "_id", "entryNodeId" and a "nodes" object keyed by node UUID strings,
     * and the context must carry a RealmContext.
     */
    JsonValue validateTree(Context context, JsonValue treeJson) throws NodeProcessException {

        //Validation data collected per node id
        Map<UUID, TreeNode> treeNodes = new HashMap<>();
        AuthTree authTree = toAuthTree(context, treeJson)
                .orElseThrow(
                        () -> new NodeProcessException("Failed to construct a tree from supplied config"));

        //Add each node's data to the tree structure, recording failures as node errors
        for (JsonValue node : treeJson.get("nodes")) {
            try {
                addTreeNode(context, authTree, treeNodes, node);
            } catch (NodeProcessException e) {
                // The node id is the node's key under "nodes". An earlier node may already have
                // created a record for this id by connecting to it, so the error is appended to
                // that record. Otherwise a record with no inputs or outputs is created so that the
                // failure is still reported.
                UUID nodeId = UUID.fromString(node.getPointer().leaf());
                if (treeNodes.containsKey(nodeId)) {
                    treeNodes.get(nodeId).error(e.getMessage(), ErrorType.EXCEPTION, e.getClass().getSimpleName());
                } else {
                    treeNodes.put(nodeId, new TreeNode().error(e.getMessage(), ErrorType.EXCEPTION,
                            e.getClass().getSimpleName()));
                }
            }
        }

        // This runs only after every node is processed, so each upstream list is complete before
        // any paths are walked.
        validateRequirements(treeNodes);
        return summarizeErrors(treeJson.get("_id").asString(), treeNodes);
    }

    private JsonValue summarizeErrors(String treeId, Map<UUID, TreeNode> treeNodes) {
        JsonValue nodes = json(array());
        // Nodes are reported in HashMap iteration order, so the output order is not defined.
        treeNodes.keySet().forEach(destNodeId -> {
            JsonValue nodeEntry = json(object(
                    field("id", destNodeId.toString()),
                    field("errors", array())));

            treeNodes.get(destNodeId).getAllUnsatisfiedInput().forEach(pair -> {
                List<UUID> path = pair.getFirst();
                Set<InputState> unsatisfied = pair.getSecond();
                List<JsonValue> pathInfos = new ArrayList<>();
                List<JsonValue> pathErrors = new ArrayList<>();

                unsatisfied.forEach(input -> {
                    String message = "Input is not provided by an upstream node";
                    // Optional inputs that are not satisfied are reported as info and required
                    // ones as errors. The per-path "warning" list is always empty.
                    if (!input.required) {
                        pathInfos.add(buildError(ErrorLevel.INFO, message, ErrorType.UNSATISFIED_INPUT, input.name));
                    } else {
                        pathErrors.add(buildError(ErrorLevel.ERROR, message, ErrorType.UNSATISFIED_INPUT,
                                input.name));
                    }
                });

                nodeEntry
                        .get("errors")
                        .add(object(
                                field("path", path),
                                field("info", pathInfos),
                                field("warning", new ArrayList<>()),
                                field("error", pathErrors)));
            });

            // The node-level info, warning and error arrays appear only when they have entries,
            // while "errors" (the per-path list) is always present.
            if (!treeNodes.get(destNodeId).info.isEmpty()) {
                nodeEntry.put("info", array());
                treeNodes.get(destNodeId).info.forEach(info -> nodeEntry.get("info").add(info));
            }

            if (!treeNodes.get(destNodeId).warning.isEmpty()) {
                nodeEntry.put("warning", array());
                treeNodes.get(destNodeId).warning.forEach(warning -> nodeEntry.get("warning").add(warning));
            }

            if (!treeNodes.get(destNodeId).error.isEmpty()) {
                nodeEntry.put("error", array());
                treeNodes.get(destNodeId).error.forEach(error -> nodeEntry.get("error").add(error));
            }

            nodes.add(nodeEntry);
        });

        return json(object(
                field("treeId", treeId),
                field("nodes", nodes)));
    }

    /**
     * Create an AuthTree object from the provided JsonValue. WARNING: There is no structural validation of the
     * provided configuration in this method so it is up to callers to validate first.
     *
     * @param context The connection context.
     * @param config  The JsonValue representing a tree configuration.
     * @return A pre-built AuthTree
     */
    private Optional<AuthTree> toAuthTree(Context context, JsonValue config) {
        Realm realm = context.asContext(RealmContext.class).getRealm();
        AuthTree.Builder builder = AuthTree.builder(nodeFactory, nodeRegistry).realm(realm);

        // Set entryNodeId.
        builder.entryNodeId(UUID.fromString(config.get("entryNodeId").asString()));

        // Set a random name.
        builder.name(UUID.randomUUID().toString());

        // Build all of the nodes and their connections.
        Map<String, Object> nodes = config.get("nodes").asMap();
        // Every connection value must be a UUID string, and every node needs "nodeType",
        // "displayName" and "connections".
        nodes.keySet().forEach(id -> {
            UUID nodeId = UUID.fromString(id);
            JsonValue nodeData = json(nodes.get(id));
            String nodeType = nodeData.get("nodeType").asString();
            String displayName = nodeData.get("displayName").asString();

            AuthTree.ConnectionBuilder connectionBuilder = builder.node(nodeId, nodeType, displayName);
            JsonValue connections = nodeData.get(CONNECTIONS);
            for (String outcomeId : connections.keys()) {
                String destinationNodeId = connections.get(outcomeId).asString();
                connectionBuilder.connect(outcomeId, UUID.fromString(destinationNodeId));
            }
        });
        return Optional.of(builder.build());
    }

    private void addTreeNode(Context context, AuthTree authTree, Map<UUID, TreeNode> treeNodes, JsonValue nodeJson)
            throws NodeProcessException {
        String nodeType = nodeJson.get("nodeType").asString();
        UUID nodeId = UUID.fromString(nodeJson.getPointer().leaf());
        Realm realm = context.asContext(RealmContext.class).getRealm();
        // The node is created with its own config so that its declared inputs and outputs reflect
        // that config.
        Node node = nodeFactory.createNodeWithConfig(nodeType, nodeId, realm, authTree, nodeJson.get("config").asMap());

        // A record may already exist as a placeholder created when an earlier node connected to
        // this one. Setting inputs and outputs on it keeps the upstream links already recorded.
        if (treeNodes.containsKey(nodeId)) {
            treeNodes.get(nodeId).setInput(node.getInputs()).setOutput(node.getOutputs());
        } else {
            treeNodes.put(nodeId, new TreeNode(node.getInputs(), node.getOutputs()));
        }
        processConnections(context, treeNodes, nodeJson.get(CONNECTIONS), nodeId, nodeType, nodeJson);
    }

    private void processConnections(Context context, Map<UUID, TreeNode> treeNodes, JsonValue connectionsJson,
            UUID nodeId, String nodeType, JsonValue nodeConfig) throws NodeProcessException {
        Map<String, Object> connections = connectionsJson.asMap();
        // The path used is realm-config/authentication/authenticationtrees/nodes/<nodeType>, so
        // the outcomes come from AuthTreeNodeCollectionProvider's listOutcomes for that type.
        ResourcePath container = new ResourcePath("realm-config")
                .child("authentication").child("authenticationtrees").child("nodes").child(nodeType);
        JsonValue outcomes;

        try {
            // put adds "_id" to this node's JSON inside treeJson and returns that same value,
            // which then becomes the request body. Outcome labels are requested in English.
            outcomes = connectionFactory.getConnection().action(context, Requests
                    .newActionRequest(container, "listOutcomes")
                    .setContent(nodeConfig.put("_id", nodeId.toString()))
                    .setPreferredLocales(new PreferredLocales(Collections.singletonList(Locale.ENGLISH))))
                    .getJsonContent();
        } catch (ResourceException e) {
            // This is caught in validateTree and recorded as an "exception" error on this node.
            throw new NodeProcessException("Unable to evaluate outcomes of a node");
        }

        // Only outcomes reported by the node are examined, so a connection key that is not one of
        // its outcomes is ignored. An unconnected outcome is stored with a null destination and
        // adds no link.
        outcomes.forEach(outcome -> {
            String outcomeId = outcome.get("id").asString();
            if (connections.get(outcomeId) == null) {
                treeNodes.get(nodeId).addOutcome(outcomeId, null);
            } else {
                UUID downstream = UUID.fromString(connections.get(outcomeId).toString());
                treeNodes.get(nodeId).addOutcome(outcomeId, downstream);
                if (treeNodes.containsKey(downstream)) {
                    treeNodes.get(downstream).addUpstream(nodeId);
                } else {
                    // If the destination has not been processed yet, a placeholder record is
                    // created to hold the upstream link until its own turn.
                    treeNodes.put(downstream, new TreeNode()
                            .addUpstream(nodeId));
                }
            }
        });
    }

    /**
     * Each entry pairs an origin node with one upstream path. A node with no upstream links
     * produces no path, so no unsatisfied input is ever reported for it.
     */
    private void validateRequirements(Map<UUID, TreeNode> nodes) {
        List<Pair<UUID, List<UUID>>> paths = new ArrayList<>();
        nodes.keySet().forEach(
                nodeId -> recursePaths(paths, nodes, nodeId, nodeId, null, new ArrayList<>()));
        reportUnsatisfiedInputs(paths, nodes);
    }

    /**
     * The first upstream extends the current path. Each further upstream starts a new path from a
     * copy of the path and seen-list as they were before the first upstream extended them. The
     * seen-list stops the walk from going round cycles. Example: C has upstreams A and B, and A has
     * upstream S. This gives C the paths [A, S] and [B].
     */
    private void recursePaths(
            List<Pair<UUID, List<UUID>>> paths,
            Map<UUID, TreeNode> nodes,
            UUID origin,
            UUID currentNode,
            List<UUID> path,
            List<UUID> alreadySeen) {

        // The snapshots are taken before the loop because the first upstream's recursion adds to
        // path and alreadySeen in place, and later branches must start from the state before that.
        List<UUID> pathSoFar = path == null ? null : new LinkedList<>(path);
        List<UUID> seenSoFar = new ArrayList<>(alreadySeen);
        for (int i = 0; i < nodes.get(currentNode).getUpstream().size(); i++) {
            List<UUID> newPath;
            List<UUID> newAlreadySeen;

            // At the origin itself (path is null), each upstream starts its own path. Example:
            // origin C with upstreams A and B gives two paths.
            if (path == null) {
                newPath = new LinkedList<>();
                newAlreadySeen = new ArrayList<>();
                paths.add(Pair.of(origin, newPath));
            } else if (i > 0) {
                newPath = new LinkedList<>(pathSoFar);
                newAlreadySeen = new ArrayList<>(seenSoFar);
                paths.add(Pair.of(origin, newPath));
            } else {
                newPath = path;
                newAlreadySeen = alreadySeen;
            }

            UUID upstream = nodes.get(currentNode).getUpstream().get(i);
            // The seen-list starts empty at the origin, so a cycle back to the origin adds the
            // origin to the path once. Example: A and B are each other's upstream, and origin A
            // gives the path [B, A] and then stops at B.
            if (!newAlreadySeen.contains(upstream)) {
                newPath.add(upstream);
                newAlreadySeen.add(upstream);
                recursePaths(paths, nodes, origin, upstream, newPath, newAlreadySeen);
            }
        }
    }

    /**
     * For each path, every input of the origin begins unsatisfied, and any input whose name equals
     * an output name of a node on the path is then removed. Example: origin needs {username,
     * password} and its path [X] has X outputting username, which leaves {password}.
     */
    private void reportUnsatisfiedInputs(List<Pair<UUID, List<UUID>>> paths, Map<UUID, TreeNode> nodes) {
        paths.forEach(path -> {
            UUID origin = path.getFirst();
            Set<InputState> unsatisifedInputs = new HashSet<>(nodes.get(origin).getInput());

            path.getSecond().forEach((Consumer<UUID>) upstream -> {
                List<InputState> satisfied = new ArrayList<>();
                nodes.get(upstream).getOutput().forEach(output -> unsatisifedInputs.forEach(input -> {
                    if (input.name.equals(output.name)) {
                        satisfied.add(input);
                    }
                }));
                unsatisifedInputs.removeAll(satisfied);
            });

            // Empty sets are dropped in addUnsatisfiedInput, so only paths that leave inputs unmet
            // are reported.
            nodes.get(origin).addUnsatisfiedInput(path.getSecond(), unsatisifedInputs);
        });
    }

    /**
     * toString gives the lowercase string written to each entry's "level" field.
     */
    private enum ErrorLevel {
        ERROR("error"), WARNING("warning"), INFO("info");

        private String name;

        ErrorLevel(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * toString gives the lowercase string written to each entry's "type" field.
     */
    private enum ErrorType {
        UNSATISFIED_INPUT("unsatisfiedInput"), CONFIGURATION("configuration"), EXCEPTION("exception");

        private String name;

        ErrorType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Builds one report entry with the fields message, level, type and detail. detail holds an
     * input name or an exception class name.
     */
    private static JsonValue buildError(ErrorLevel level, String message, ErrorType type, String detail) {
        return json(object(
                field("message", message),
                field("level", level.toString()),
                field("type", type.toString()),
                field("detail", detail)));
    }

    /**
     * Accumulates what is known about one node id. A record can exist before the node's own config
     * is processed, when another node connects to it or when creating the node fails.
     */
    private static class TreeNode {
        private List<UUID> upstream = new LinkedList<>();
        /**
         * Maps outcome id to destination node id, with null for an unconnected outcome.
         */
        private Map<String, UUID> outcomes = new HashMap<>();
        /**
         * Empty by default, so a placeholder that is never processed has no inputs and never
         * reports any as unsatisfied.
         */
        private InputState[] input = new InputState[0];
        private OutputState[] output = new OutputState[0];

        private List<JsonValue> info = new ArrayList<>();
        private List<JsonValue> warning = new ArrayList<>();
        private List<JsonValue> error = new ArrayList<>();
        /**
         * Each pair holds an upstream path and the origin's inputs that were still unmet along
         * that path.
         */
        private List<Pair<List<UUID>, Set<InputState>>> unsatisfiedInput = new ArrayList<>();

        TreeNode() {

        }

        TreeNode(InputState[] input, OutputState[] output) {
            // The arrays are cloned, so later changes to the caller's arrays do not affect this
            // record.
            this.input = input.clone();
            this.output = output.clone();
        }

        TreeNode addUpstream(UUID nodeId) {
            upstream.add(nodeId);
            return this;
        }

        List<UUID> getUpstream() {
            return upstream;
        }

        TreeNode addOutcome(String outcome, UUID nodeId) {
            outcomes.put(outcome, nodeId);
            return this;
        }

        TreeNode setInput(InputState[] input) {
            this.input = input.clone();
            return this;
        }

        List<InputState> getInput() {
            // Returns a fixed-size list view backed by the array. reportUnsatisfiedInputs copies
            // it into a HashSet before removing entries.
            return Arrays.asList(input);
        }

        TreeNode setOutput(OutputState[] output) {
            this.output = output.clone();
            return this;
        }

        List<OutputState> getOutput() {
            return Arrays.asList(output);
        }

        TreeNode info(String message, ErrorType type, String detail) {
            info.add(buildError(ErrorLevel.INFO, message, type, detail));
            return this;
        }

        TreeNode warning(String message, ErrorType type, String detail) {
            warning.add(buildError(ErrorLevel.WARNING, message, type, detail));
            return this;
        }

        TreeNode error(String message, ErrorType type, String detail) {
            error.add(buildError(ErrorLevel.ERROR, message, type, detail));
            return this;
        }

        TreeNode addUnsatisfiedInput(List<UUID> path, Set<InputState> input) {
            // A path that satisfies every input is not stored.
            if (!input.isEmpty()) {
                unsatisfiedInput.add(Pair.of(path, input));
            }
            return this;
        }

        List<Pair<List<UUID>, Set<InputState>>> getAllUnsatisfiedInput() {
            return unsatisfiedInput;
        }
    }
}
