/* Stand-in for the server's node registry: the node types the tree engine knows, by name, with their tags. */
package org.braledex.openam.authentication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Singleton;

import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.nodes.ChoiceCollectorNode;
import org.braledex.openam.auth.nodes.DataStoreDecisionNode;
import org.braledex.openam.auth.nodes.MessageNode;
import org.braledex.openam.auth.nodes.ModifyAuthLevelNode;
import org.braledex.openam.auth.nodes.PasswordCollectorNode;
import org.braledex.openam.auth.nodes.SuspendNode;
import org.braledex.openam.auth.nodes.UsernameCollectorNode;
import org.braledex.openam.auth.nodes.framework.PageNode;

@Singleton
public class NodeRegistry {
    private final Map<String, Class<? extends Node>> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, List<String>> tags = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public NodeRegistry() {
        register(UsernameCollectorNode.class, "basic authentication");
        register(PasswordCollectorNode.class, "basic authentication");
        register(DataStoreDecisionNode.class, "basic authentication");
        register(ChoiceCollectorNode.class, "utilities");
        register(MessageNode.class, "utilities");
        register(ModifyAuthLevelNode.class, "utilities");
        register(SuspendNode.class, "utilities");
        register(PageNode.class, "utilities");
    }

    private void register(Class<? extends Node> type, String... typeTags) {
        types.put(type.getSimpleName(), type);
        tags.put(type.getSimpleName(), Collections.unmodifiableList(new ArrayList<>(Arrays.asList(typeTags))));
    }

    public Optional<Class<? extends Node>> getNodeType(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(types.get(name));
    }

    public Set<String> getNodeTypeServiceNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(types.keySet()));
    }

    public List<String> getTags(String name) {
        return name == null ? Collections.emptyList() : tags.getOrDefault(name, Collections.emptyList());
    }
}
