/* Stand-in for the tree engine: reads trees from the SMS store (service authenticationTreesService, one sub-config per tree). */
package org.braledex.openam.auth.trees.engine;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceSchemaManager;
import org.braledex.json.JsonValue;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.sm.ServiceConfigManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuthTreeService {
    private static final String SERVICE = "authenticationTreesService";
    private static final Logger logger = LoggerFactory.getLogger(AuthTreeService.class);
    private final ServiceConfigManagerFactory serviceConfigManagerFactory;
    private final SmsJsonConverterFactory converterFactory;
    private final NodeFactory nodeFactory;
    private final NodeRegistry nodeRegistry;
    private volatile SmsJsonConverter treeConverter;

    @Inject
    public AuthTreeService(ServiceConfigManagerFactory serviceConfigManagerFactory,
            SmsJsonConverterFactory converterFactory, NodeFactory nodeFactory, NodeRegistry nodeRegistry) {
        this.serviceConfigManagerFactory = serviceConfigManagerFactory;
        this.converterFactory = converterFactory;
        this.nodeFactory = nodeFactory;
        this.nodeRegistry = nodeRegistry;
    }

    public boolean hasTree(Realm realm, String name) {
        return readConfig(realm, name).isPresent();
    }

    public Optional<AuthTree> getTree(Realm realm, String name) {
        return readConfig(realm, name).map(config -> {
            AuthTree.Builder builder = AuthTree.builder(nodeFactory, nodeRegistry).realm(realm).name(name)
                    .entryNodeId(UUID.fromString(config.get("entryNodeId").asString()));
            Map<String, Object> nodes = config.get("nodes").defaultTo(JsonValue.object()).asMap();
            for (String id : nodes.keySet()) {
                JsonValue node = config.get("nodes").get(id);
                AuthTree.ConnectionBuilder connections = builder.node(UUID.fromString(id),
                        node.get("nodeType").asString(), node.get("displayName").asString());
                for (String outcome : node.get("connections").defaultTo(JsonValue.object()).keys()) {
                    connections.connect(outcome, UUID.fromString(node.get("connections").get(outcome).asString()));
                }
            }
            return builder.build();
        });
    }

    private Optional<JsonValue> readConfig(Realm realm, String name) {
        if (name == null || name.isEmpty()) {
            return Optional.empty();
        }
        try {
            ServiceConfig trees = serviceConfigManagerFactory.create(SERVICE, "1.0")
                    .getOrganizationConfig(realm.asDN(), null);
            ServiceConfig tree = trees == null ? null : trees.getSubConfig(name);
            if (tree == null) {
                return Optional.empty();
            }
            return Optional.of(converter().toJson(realm.asPath(), tree.getAttributes(), false));
        } catch (SMSException | SSOException e) {
            logger.warn("Cannot read tree {} in realm {}", name, realm.asPath(), e);
            return Optional.empty();
        }
    }

    private SmsJsonConverter converter() throws SMSException, SSOException {
        if (treeConverter == null) {
            treeConverter = converterFactory.create(new ServiceSchemaManager(SERVICE,
                    SSOTokenManager.getInstance().getAdminToken())
                    .getOrganizationSchema().getSubSchema("tree"), false);
        }
        return treeConverter;
    }
}
