/* Stand-in for the server's SMS configuration manager: finds a service's global and realm configurations in the
 * in-memory SMS store. The token is not checked here (the REST layer has checked the caller). */
package com.sun.identity.sm;

import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.services.datastore.DataStoreId;

public class ServiceConfigManager {
    private final SmsStore store;
    private final SmsStore.Service service;

    public ServiceConfigManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        this.store = SmsStore.get();
        this.service = store.service(serviceName);
    }

    public ServiceConfigManager(SSOToken token, String serviceName, String version) throws SMSException, SSOException {
        this(serviceName, token);
        if (version != null && !version.equals(service.version)) {
            throw new SMSException("Service " + serviceName + " has no version " + version);
        }
    }

    public ServiceConfig getGlobalConfig(String instanceName) throws SMSException, SSOException {
        checkInstance(instanceName);
        return new ServiceConfig(store, store.globalConfig(service.name));
    }

    public ServiceConfig getOrganizationConfig(String realm, String instanceName) throws SMSException, SSOException {
        checkInstance(instanceName);
        return new ServiceConfig(store, store.orgConfig(SmsStore.DEFAULT_STORE, realm, service.name, true));
    }

    public ServiceConfig createOrganizationConfig(String realm, Map<String, Set<String>> attributes)
            throws SMSException, SSOException {
        return createOrganizationConfig(realm, attributes, null);
    }

    public ServiceConfig createOrganizationConfig(String realm, Map<String, Set<String>> attributes,
            DataStoreId dataStoreId) throws SMSException, SSOException {
        String dataStore = dataStoreId == null || dataStoreId.getId() == null
                ? SmsStore.DEFAULT_STORE : dataStoreId.getId();
        synchronized (store) {
            SmsStore.Node existing = store.orgConfig(dataStore, realm, service.name, false);
            if (existing != null && (existing.stored || !dataStore.isEmpty())) {
                throw new OrganizationAlreadyExistsException("Service " + service.name + " already has a configuration"
                        + " in realm " + realm + (dataStore.isEmpty() ? "" : " in data store " + dataStore));
            }
            SmsStore.Node node = store.orgConfig(dataStore, realm, service.name, true);
            store.setAttributes(node, attributes == null ? Map.of() : attributes, true);
            return new ServiceConfig(store, node);
        }
    }

    public void deleteOrganizationConfig(String realm) throws SMSException, SSOException {
        if (!store.removeOrgConfig(SmsStore.DEFAULT_STORE, realm, service.name)) {
            throw new SMSException("Service " + service.name + " has no configuration in realm " + realm);
        }
    }

    private void checkInstance(String instanceName) throws SMSException {
        if (instanceName != null && !instanceName.isEmpty() && !"default".equalsIgnoreCase(instanceName)) {
            throw new SMSException("Service " + service.name + " has no configuration instance " + instanceName);
        }
    }
}
