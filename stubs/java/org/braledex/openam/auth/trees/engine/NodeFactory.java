/*
 * Stand-in for the tree engine's node factory. A node's config is the sub-config <node id> of the realm's config of
 * the SMS service named by the node type, read as JSON through that schema's converter. A node class's public
 * constructor gets, by parameter type, the node id (UUID), its config (JsonValue), the Realm, the AuthTree and this.
 */
package org.braledex.openam.auth.trees.engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOTokenManager;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.sm.ServiceConfigManagerFactory;
import org.braledex.util.i18n.PreferredLocales;

@Singleton
public class NodeFactory {
    private static final String NODE_SERVICE_VERSION = "1.0";
    private final NodeRegistry nodeRegistry;
    private final ServiceConfigManagerFactory serviceConfigManagerFactory;
    private final SmsJsonConverterFactory converterFactory;
    private final Map<String, SmsJsonConverter> converters = new ConcurrentHashMap<>();

    @Inject
    public NodeFactory(NodeRegistry nodeRegistry, ServiceConfigManagerFactory serviceConfigManagerFactory,
            SmsJsonConverterFactory converterFactory) {
        this.nodeRegistry = nodeRegistry;
        this.serviceConfigManagerFactory = serviceConfigManagerFactory;
        this.converterFactory = converterFactory;
    }

    public Node createNode(String nodeType, UUID nodeId, Realm realm, AuthTree tree) throws NodeProcessException {
        return build(nodeType, nodeId, realm, tree, getStoredConfig(nodeType, realm, nodeId));
    }

    public Node createNodeWithConfig(String nodeType, UUID nodeId, Realm realm, AuthTree tree,
            Map<String, Object> config) throws NodeProcessException {
        if (config == null) {
            return createNode(nodeType, nodeId, realm, tree);
        }
        return build(nodeType, nodeId, realm, tree, JsonValue.json(config));
    }

    public OutcomeProvider getOutcomeProvider(Realm realm, String nodeType) throws NodeProcessException {
        nodeClass(nodeType);
        return (locales, attributes) -> build(nodeType, UUID.randomUUID(), realm, null, attributes.copy())
                .getOutcomes(locales);
    }

    public List<OutcomeProvider.Outcome> getNodeOutcomes(PreferredLocales locales, Realm realm, String nodeId,
            String nodeType) throws NodeProcessException {
        return createNode(nodeType, UUID.fromString(nodeId), realm, null).getOutcomes(locales);
    }

    public List<String> getTags(String nodeType) {
        return nodeRegistry.getTags(nodeType);
    }

    public Object getConfigForNode(String nodeType, Realm realm, UUID nodeId) throws NodeProcessException {
        return getStoredConfig(nodeType, realm, nodeId);
    }

    public Optional<JsonValue> findNodeConfig(String nodeType, Realm realm, UUID nodeId)
            throws NodeProcessException {
        nodeClass(nodeType);
        try {
            ServiceConfig config = serviceConfigManagerFactory.create(nodeType, NODE_SERVICE_VERSION)
                    .getOrganizationConfig(realm.asDN(), null).getSubConfig(nodeId.toString());
            return config == null ? Optional.empty()
                    : Optional.of(converter(nodeType).toJson(realm.asPath(), config.getAttributes(), false));
        } catch (SMSException | SSOException e) {
            throw new NodeProcessException("Cannot read config of node " + nodeId, e);
        }
    }

    private Node build(String nodeType, UUID nodeId, Realm realm, AuthTree tree, JsonValue config)
            throws NodeProcessException {
        Class<? extends Node> type = nodeClass(nodeType);
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] args = new Object[parameterTypes.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = parameterTypes[i];
            args[i] = p == UUID.class ? nodeId : p == JsonValue.class ? config : p == Realm.class ? realm
                    : p == AuthTree.class ? tree : p == NodeFactory.class ? this : null;
        }
        try {
            return (Node) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof NodeProcessException) {
                throw (NodeProcessException) e.getCause();
            }
            throw new NodeProcessException("Invalid config for node " + nodeId + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new NodeProcessException("Cannot build node of type " + nodeType, e);
        }
    }

    private Class<? extends Node> nodeClass(String nodeType) throws NodeProcessException {
        return nodeRegistry.getNodeType(nodeType)
                .orElseThrow(() -> new NodeProcessException("Unknown node type " + nodeType));
    }

    private JsonValue getStoredConfig(String nodeType, Realm realm, UUID nodeId) throws NodeProcessException {
        return findNodeConfig(nodeType, realm, nodeId).orElseThrow(() -> new NodeProcessException(
                "No config for node " + nodeId + " of type " + nodeType));
    }

    private SmsJsonConverter converter(String nodeType) throws SMSException, SSOException {
        SmsJsonConverter converter = converters.get(nodeType);
        if (converter == null) {
            SSOToken token = SSOTokenManager.getInstance().getAdminToken();
            ServiceSchema schema = new ServiceSchemaManager(nodeType, token).getOrganizationSchema();
            Set<String> subSchemas = schema.getSubSchemaNames();
            if (subSchemas.size() == 1) {
                schema = schema.getSubSchema(subSchemas.iterator().next());
            }
            converter = converterFactory.create(schema, false);
            converters.put(nodeType, converter);
        }
        return converter;
    }
}
