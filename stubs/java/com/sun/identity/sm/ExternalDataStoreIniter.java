/* Stand-in for the server's set-up of the policy and application services in a realm's external data stores:
 * creates the realm's configurations of those services in the chosen data stores of the in-memory SMS store. */
package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.services.datastore.DataStoreId;

public final class ExternalDataStoreIniter {
    static final String POLICY_SERVICE = "sunEntitlementIndexes";
    static final String APPLICATION_SERVICE = "sunEntitlementService";
    private static final String DATA_STORE_SERVICE = "amDataStoreService";

    private ExternalDataStoreIniter() {
    }

    public static void handleServiceCreation(SSOToken token, Realm realm, DataStoreId policyDataStoreId,
            DataStoreId applicationDataStoreId) throws SSOException, SMSException {
        boolean policy = isExternal(token, "policyDataStoreId", policyDataStoreId);
        boolean application = isExternal(token, "applicationDataStoreId", applicationDataStoreId);
        if (policy) {
            create(token, realm, POLICY_SERVICE, policyDataStoreId);
        }
        if (application) {
            create(token, realm, APPLICATION_SERVICE, applicationDataStoreId);
        }
    }

    private static boolean isExternal(SSOToken token, String attribute, DataStoreId dataStoreId)
            throws SSOException, SMSException {
        if (dataStoreId == null || dataStoreId.getId() == null || new ServiceSchemaManager(DATA_STORE_SERVICE, token)
                .getOrganizationSchema().getAttributeSchema(attribute).getDefaultValues().contains(dataStoreId.getId())) {
            return false;
        }
        ServiceConfig container = new ServiceConfigManager(DATA_STORE_SERVICE, token).getGlobalConfig(null)
                .getSubConfig("dataStoreContainer");
        if (container.getSubConfig(dataStoreId.getId()) == null) {
            throw new SMSException("No data store " + dataStoreId.getId() + " is configured");
        }
        return true;
    }

    private static void create(SSOToken token, Realm realm, String service, DataStoreId dataStoreId)
            throws SSOException, SMSException {
        try {
            new ServiceConfigManager(service, token).createOrganizationConfig(realm.asPath(), null, dataStoreId);
        } catch (OrganizationAlreadyExistsException e) {
        }
    }
}
