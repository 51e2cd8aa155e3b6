/*
 * Stand-in node type: a page of child nodes ({@code nodes}: {_id, nodeType, displayName}, JSON strings in SMS) that all
 * ask for input; their callbacks go out in one step, each child gets its own back, and the page's outcome (and its
 * outcomes) are those of the last child.
 */
package org.braledex.openam.auth.nodes.framework;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.callback.Callback;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.InputState;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.OutputState;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.auth.trees.engine.AuthTree;
import org.braledex.openam.auth.trees.engine.NodeFactory;
import org.braledex.openam.core.realms.Realm;
import org.braledex.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageNode implements Node {
    private static final Logger logger = LoggerFactory.getLogger(PageNode.class);
    private final List<ChildNodeConfig> childConfigs = new ArrayList<>();
    private final Realm realm;
    private final AuthTree tree;
    private final NodeFactory nodeFactory;
    private List<Node> children;

    public PageNode(JsonValue config, Realm realm, AuthTree tree, NodeFactory nodeFactory) {
        for (JsonValue child : config.get("nodes").defaultTo(new ArrayList<>())) {
            childConfigs.add(child.getObject() instanceof String
                    ? new ChildNodeConfig(child.asString()) : new ChildNodeConfig(child));
        }
        this.realm = realm;
        this.tree = tree;
        this.nodeFactory = nodeFactory;
    }

    private List<Node> children() throws NodeProcessException {
        if (children == null) {
            List<Node> built = new ArrayList<>();
            for (ChildNodeConfig child : childConfigs) {
                built.add(nodeFactory.createNode(child.nodeType, UUID.fromString(child.id), realm, tree));
            }
            children = built;
        }
        return children;
    }

    @Override
    public Action process(TreeContext context) throws NodeProcessException {
        List<Node> children = children();
        if (children.isEmpty()) {
            throw new NodeProcessException("The page node has no child nodes");
        }
        List<List<Callback>> asked = new ArrayList<>();
        List<Callback> all = new ArrayList<>();
        for (Node child : children) {
            Action action = child.process(context.withCallbacks(Collections.emptyList()));
            if (!action.sendingCallbacks()) {
                throw new NodeProcessException("The child nodes of a page node must ask for input");
            }
            asked.add(action.callbacks);
            all.addAll(action.callbacks);
        }
        List<Callback> given = context.getAllCallbacks();
        if (given.size() != all.size()) {
            return Action.send(all);
        }
        String outcome = null;
        int offset = 0;
        for (int i = 0; i < children.size(); i++) {
            int count = asked.get(i).size();
            Action action = children.get(i).process(context.withCallbacks(given.subList(offset, offset + count)));
            offset += count;
            if (action.outcome == null) {
                return Action.send(all);
            }
            outcome = action.outcome;
        }
        return Action.goTo(outcome);
    }

    @Override
    public List<OutcomeProvider.Outcome> getOutcomes(PreferredLocales locales) throws NodeProcessException {
        if (childConfigs.isEmpty()) {
            return Collections.emptyList();
        }
        // a page is saved before its children: an unsaved last child gives its type's default outcomes
        ChildNodeConfig last = childConfigs.get(childConfigs.size() - 1);
        JsonValue lastConfig = nodeFactory.findNodeConfig(last.nodeType, realm, UUID.fromString(last.id))
                .orElse(json(object()));
        return nodeFactory.getOutcomeProvider(realm, last.nodeType).getOutcomes(locales, lastConfig);
    }

    @Override
    public InputState[] getInputs() {
        Set<InputState> inputs = new LinkedHashSet<>();
        builtChildren().forEach(child -> Collections.addAll(inputs, child.getInputs()));
        return inputs.toArray(new InputState[0]);
    }

    @Override
    public OutputState[] getOutputs() {
        List<OutputState> outputs = new ArrayList<>();
        builtChildren().forEach(child -> Collections.addAll(outputs, child.getOutputs()));
        return outputs.toArray(new OutputState[0]);
    }

    private List<Node> builtChildren() {
        try {
            return children();
        } catch (NodeProcessException e) {
            logger.debug("The children of the page node cannot be built", e);
            return Collections.emptyList();
        }
    }

    public static final class ChildNodeConfig {
        private static final ObjectMapper MAPPER = new ObjectMapper();
        public final String id;
        public final String nodeType;
        public final String displayName;

        public ChildNodeConfig(String config) {
            this(parse(config));
        }

        public ChildNodeConfig(JsonValue config) {
            if (!config.isMap()) {
                throw new JsonValueException(config, "A page node's child must be an object");
            }
            this.id = config.get("_id").required().asString();
            try {
                UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                throw new JsonValueException(config.get("_id"), "A page node's child id must be a UUID", e);
            }
            this.nodeType = config.get("nodeType").required().asString();
            this.displayName = config.get("displayName").asString();
        }

        private static JsonValue parse(String config) {
            try {
                return json(MAPPER.readValue(config, Object.class));
            } catch (IOException e) {
                throw new JsonValueException(json(config), "Not a JSON child node: " + config, e);
            }
        }

        public JsonValue asJson() {
            return json(object(field("_id", id), field("nodeType", nodeType), field("displayName", displayName)));
        }

        @Override
        public String toString() {
            return asJson().toString();
        }
    }
}
