/* Stand-in for the server's SMS service configuration: a live view of one configuration (global, a realm's, or a
 * named sub-configuration) in the in-memory SMS store. Attribute and sub-config names match ignoring case. */
package com.sun.identity.sm;

import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;

public class ServiceConfig {
    private final SmsStore store;
    private final SmsStore.Node node;

    ServiceConfig(SmsStore store, SmsStore.Node node) {
        this.store = store;
        this.node = node;
    }

    public String getName() {
        return node.name;
    }

    public String getSchemaID() {
        return node.schemaId;
    }

    public Map<String, Set<String>> getAttributes() {
        return store.attributes(node, true);
    }

    public Map<String, Set<String>> getAttributesWithoutDefaults() {
        return store.attributes(node, false);
    }

    public void setAttributes(Map<String, Set<String>> attributes) throws SMSException, SSOException {
        store.setAttributes(node, attributes, true);
    }

    public Set<String> getSubConfigNames() throws SMSException {
        return store.subConfigNames(node);
    }

    public ServiceConfig getSubConfig(String name) throws SMSException, SSOException {
        SmsStore.Node sub = store.subConfig(node, name);
        return sub == null ? null : new ServiceConfig(store, sub);
    }

    /**
     * The priority argument is ignored in this stub, whereas the server's ServiceConfig keeps a
     * sub-configuration's priority and can report it.
     */
    public void addSubConfig(String name, String subConfigId, int priority, Map<String, Set<String>> attributes)
            throws SMSException, SSOException {
        store.addSubConfig(node, name, subConfigId, attributes);
    }

    public void removeSubConfig(String name) throws SMSException, SSOException {
        store.removeSubConfig(node, name);
    }

    @Override
    public String toString() {
        return node.serviceName + ":" + node.name;
    }
}
