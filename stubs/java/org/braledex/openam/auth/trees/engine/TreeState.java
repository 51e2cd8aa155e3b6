/* Stand-in for the tree engine: the state of a running tree, kept in the auth session between steps. */
package org.braledex.openam.auth.trees.engine;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;

public final class TreeState {
    public final JsonValue sharedState;
    public final JsonValue transientState;
    public final Map<String, Object> sessionProperties;
    public final List<JsonValue> sessionHooks;
    public final List<String> webhooks;
    public UUID currentNodeId;

    private TreeState(JsonValue sharedState, Map<String, Object> sessionProperties, List<JsonValue> sessionHooks,
            List<String> webhooks, UUID currentNodeId) {
        this.sharedState = sharedState;
        this.transientState = json(object());
        this.sessionProperties = sessionProperties;
        this.sessionHooks = sessionHooks;
        this.webhooks = webhooks;
        this.currentNodeId = currentNodeId;
    }

    public static TreeState createInitial(Realm realm, Integer targetAuthLevel) {
        JsonValue shared = json(object(field("realm", realm.asPath())));
        if (targetAuthLevel != null) {
            shared.put("targetAuthLevel", targetAuthLevel);
        }
        return new TreeState(shared, new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>(), null);
    }

    public static TreeState fromJson(JsonValue json) {
        List<JsonValue> hooks = new ArrayList<>();
        json.get("sessionHooks").defaultTo(new ArrayList<>()).forEach(hook -> hooks.add(hook.copy()));
        String current = json.get("currentNodeId").asString();
        return new TreeState(json.get("sharedState").defaultTo(object()).copy(),
                new LinkedHashMap<>(json.get("sessionProperties").defaultTo(object()).asMap()), hooks,
                new ArrayList<>(json.get("webhooks").defaultTo(new ArrayList<>()).asList(String.class)),
                current == null ? null : UUID.fromString(current));
    }

    public JsonValue toJson() {
        List<Object> hooks = new ArrayList<>();
        sessionHooks.forEach(hook -> hooks.add(hook.getObject()));
        return json(object(
                field("sharedState", sharedState.getObject()),
                field("sessionProperties", new LinkedHashMap<>(sessionProperties)),
                field("sessionHooks", hooks),
                field("webhooks", new ArrayList<>(webhooks)),
                field("currentNodeId", currentNodeId == null ? null : currentNodeId.toString())));
    }
}
