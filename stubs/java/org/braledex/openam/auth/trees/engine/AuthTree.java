/* Stand-in for the tree engine: a tree read from its config (nodes by id, their types and their connections). */
package org.braledex.openam.auth.trees.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.realms.Realm;

public final class AuthTree {
    private final NodeFactory nodeFactory;
    private final NodeRegistry nodeRegistry;
    private final Realm realm;
    private final String name;
    private final UUID entryNodeId;
    private final Map<UUID, NodeEntry> nodes;

    private AuthTree(Builder builder) {
        this.nodeFactory = builder.nodeFactory;
        this.nodeRegistry = builder.nodeRegistry;
        this.realm = builder.realm;
        this.name = builder.name;
        this.entryNodeId = builder.entryNodeId;
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.nodes));
    }

    public static Builder builder(NodeFactory nodeFactory, NodeRegistry nodeRegistry) {
        return new Builder(nodeFactory, nodeRegistry);
    }

    public String getName() {
        return name;
    }

    public Realm getRealm() {
        return realm;
    }

    public UUID getEntryNodeId() {
        return entryNodeId;
    }

    public Optional<UUID> getNextNodeId(UUID nodeId, String outcome) {
        NodeEntry entry = nodes.get(nodeId);
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.connections.get(outcome));
    }

    public Node getNode(UUID nodeId) throws NodeProcessException {
        NodeEntry entry = nodes.get(nodeId);
        if (entry == null) {
            throw new NodeProcessException("Node " + nodeId + " is not in tree " + name);
        }
        if (!nodeRegistry.getNodeType(entry.nodeType).isPresent()) {
            throw new NodeProcessException("Unknown node type " + entry.nodeType);
        }
        return nodeFactory.createNode(entry.nodeType, nodeId, realm, this);
    }

    private static final class NodeEntry {
        private final String nodeType;
        private final Map<String, UUID> connections = new LinkedHashMap<>();

        private NodeEntry(String nodeType) {
            this.nodeType = nodeType;
        }
    }

    public static final class Builder {
        private final NodeFactory nodeFactory;
        private final NodeRegistry nodeRegistry;
        private final Map<UUID, NodeEntry> nodes = new LinkedHashMap<>();
        private Realm realm;
        private String name;
        private UUID entryNodeId;

        private Builder(NodeFactory nodeFactory, NodeRegistry nodeRegistry) {
            this.nodeFactory = nodeFactory;
            this.nodeRegistry = nodeRegistry;
        }

        public Builder realm(Realm realm) {
            this.realm = realm;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder entryNodeId(UUID entryNodeId) {
            this.entryNodeId = entryNodeId;
            return this;
        }

        public ConnectionBuilder node(UUID nodeId, String nodeType, String displayName) {
            NodeEntry entry = new NodeEntry(nodeType);
            nodes.put(nodeId, entry);
            return new ConnectionBuilder(entry);
        }

        public AuthTree build() {
            return new AuthTree(this);
        }
    }

    public static final class ConnectionBuilder {
        private final NodeEntry entry;

        private ConnectionBuilder(NodeEntry entry) {
            this.entry = entry;
        }

        public ConnectionBuilder connect(String outcome, UUID destination) {
            entry.connections.put(outcome, destination);
            return this;
        }
    }
}
